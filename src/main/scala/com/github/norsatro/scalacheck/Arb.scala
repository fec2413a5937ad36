package com.github.norsatro.scalacheck

import org.scalacheck.Arbitrary

import scala.language.experimental.macros

object Arb {

  /** Derive `Arbitrary` for a case class or sealed trait, recursing into its fields */
  def smart[A]: Arbitrary[A] = macro ArbImpl.smart_impl[A]

  /** Derive `Arbitrary` for a case class from the implicit instances of its fields */
  def dummy[A]: Arbitrary[A] = macro ArbImpl.dummy_impl[A]
}
