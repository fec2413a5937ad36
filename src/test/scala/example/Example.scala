/*
 * Derives generators as a user would: smart for a case class with nested and container fields and
 * for a sealed trait, and dummy for a flat case class. It then prints three rounds of samples.
 * Each sample is an Option, so a failed draw prints as None.
 */
package example

import com.github.norsatro.scalacheck.Arb
import org.scalacheck.Arbitrary

/** Derives a few generators as a user would and prints samples of each */
object Example {

  case class Address(street: String, zip: Int)
  case class Person(name: String, age: Int, home: Address, nick: Option[String], tags: List[Int])

  sealed trait Pet
  case class Dog(name: String) extends Pet
  case class Cat(lives: Int) extends Pet

  def main(args: Array[String]): Unit = {
    val people: Arbitrary[Person] = Arb.smart[Person]
    val pets: Arbitrary[Pet] = Arb.smart[Pet]
    val addresses: Arbitrary[Address] = Arb.dummy[Address]

    for (_ <- 1 to 3) {
      println(people.arbitrary.sample)
      println(pets.arbitrary.sample)
      println(addresses.arbitrary.sample)
    }
  }
}
