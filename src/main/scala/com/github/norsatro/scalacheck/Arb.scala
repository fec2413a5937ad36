package com.github.norsatro.scalacheck

object Arb
