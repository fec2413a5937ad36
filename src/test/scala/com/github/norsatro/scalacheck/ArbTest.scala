/*
 * Tests that Arb.smart derives generators for case classes and sealed-trait hierarchies, including
 * nested sealed traits, case objects and recursive types, and that Arb.dummy takes field
 * generators from the implicits in scope. The top-level types are fixtures for these tests. Most
 * tests draw values through the samples helper. The last two compile Arb calls at run time with a
 * reflection toolbox: one checks derivation for classes read from class files, the other the
 * compile error for a type that is neither a case class nor a sealed trait.
 */
package com.github.norsatro.scalacheck

import org.junit.Assert._
import org.junit.Test
import org.scalacheck.{Arbitrary, Gen}

import scala.concurrent.Future
import scala.reflect.runtime.currentMirror
import scala.tools.reflect.{ToolBox, ToolBoxError}
import scala.util.Try

case class Address(street: String, zip: Int)
case class Customer(name: String, home: Address)

sealed trait Shape
case class Circle(radius: Int) extends Shape
case class Square(side: Int) extends Shape
case object Dot extends Shape
sealed trait Polygon extends Shape
case class Triangle(a: Int, b: Int, c: Int) extends Polygon
case class Hexagon(side: Long) extends Polygon

case class Everything(
  home: Address,
  nick: Option[Address],
  tags: List[Address],
  scores: Seq[Int],
  attrs: Map[String, Address],
  bytes: Array[Byte],
  parsed: Try[Int],
  later: Future[Int],
  shape: Shape
)

case class Point(x: Int, y: Int)

sealed trait Expr
case class Num(n: Int) extends Expr
case class Neg(inner: Expr) extends Expr
case class Dir(name: String, parent: Option[Dir])

class ArbTest {

  /**
   * Each call to sample may yield None, and flatten drops those, so the result can be shorter than
   * n.
   */
  private def samples[A](arb: Arbitrary[A], n: Int): List[A] =
    List.fill(n)(arb.arbitrary.sample).flatten

  @Test def smartFillsEveryFieldOfACaseClass(): Unit = {
    val all = samples(Arb.smart[Everything], 50)
    // Without this check the foreach below would pass vacuously on an empty list.
    assertFalse(all.isEmpty)
    all.foreach { e =>
      assertNotNull(e.home.street)
      assertTrue(e.attrs.nonEmpty)
      assertTrue(e.attrs.values.forall(_.street != null))
      assertNotNull(e.shape)
    }
    // Uses exists rather than forall, because a sample may hold a None nick or an empty tags list.
    assertTrue(all.exists(e => e.nick.isDefined && e.tags.nonEmpty))
  }

  @Test def smartPicksEveryLeafOfASealedTrait(): Unit = {
    // Draws 400 samples so that all five leaves, including Triangle and Hexagon under the nested
    // Polygon, show up; the case object is matched by its runtime class.
    val classes = samples(Arb.smart[Shape], 400).map(_.getClass).toSet
    assertEquals(Set(classOf[Circle], classOf[Square], Dot.getClass, classOf[Triangle], classOf[Hexagon]), classes)
  }

  @Test def smartDerivesRecursiveTypes(): Unit = {
    // The instances are implicit so that the recursive fields (Neg.inner, Dir.parent) can find
    // them, and lazy so that this self-reference does not read an uninitialised val.
    implicit lazy val exprs: Arbitrary[Expr] = Arb.smart[Expr]
    implicit lazy val dirs: Arbitrary[Dir] = Arb.smart[Dir]
    assertTrue(samples(exprs, 100).exists { case Neg(Neg(_)) => true; case _ => false })
    assertTrue(samples(dirs, 50).exists(_.parent.exists(_.parent.isDefined)))
  }

  @Test def dummyUsesTheImplicitInScope(): Unit = {
    implicit val seven: Arbitrary[Int] = Arbitrary(Gen.const(7))
    // Point has only Int fields, so with the constant generator all 20 draws must succeed as
    // Point(7, 7).
    assertEquals(List.fill(20)(Point(7, 7)), samples(Arb.dummy[Point], 20))
  }

  /** The toolbox reads the classes above from class files, as a user's compiled model is read */
  private val tb = currentMirror.mkToolBox()

  @Test def smartDerivesClassesReadFromClassFiles(): Unit = {
    // The string is compiled and run at run time; get throws if sample returns None.
    val customer = tb.eval(tb.parse(
      "com.github.norsatro.scalacheck.Arb.smart[com.github.norsatro.scalacheck.Customer].arbitrary.sample.get"))
    assertNotNull(customer.asInstanceOf[Customer].home.street)
    val shape = tb.eval(tb.parse(
      "com.github.norsatro.scalacheck.Arb.smart[com.github.norsatro.scalacheck.Shape].arbitrary.sample.get"))
    assertTrue(shape.isInstanceOf[Shape])
  }

  @Test def smartRefusesOtherTypes(): Unit = {
    // Only typechecks, so the refusal has to surface as a compile-time ToolBoxError.
    val error = assertThrows(classOf[ToolBoxError],
      () => tb.typecheck(tb.parse("com.github.norsatro.scalacheck.Arb.smart[Int]")))
    assertTrue(error.getMessage, error.getMessage.contains("Int must be a case class or sealed trait!"))
  }
}
