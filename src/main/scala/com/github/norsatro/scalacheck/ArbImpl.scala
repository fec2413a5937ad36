package com.github.norsatro.scalacheck

import scala.concurrent.Future
import scala.reflect.macros.blackbox
import scala.util.Try

/** Automatically generate Arbitrary instances for given type (case class) */
final private[scalacheck] class ArbImpl (val c: blackbox.Context) {

  import c.universe._

  /** Case classes and sealed traits whose derivation is under way, innermost first */
  private var inProgress: List[Type] = Nil

  /** Build `Arbitrary` instance for ADT */
  private def buildAdt(tpe: Type): Tree = {
    // Each direct subclass gets its own derived generator, and Gen.oneOf picks among them with
    // equal weight, whatever the depth below each one.
    val subClasses: List[Symbol] = tpe.typeSymbol.asClass.knownDirectSubclasses.toList
    if (subClasses.isEmpty)
      // Aborts compilation instead of emitting Gen.oneOf with no generators.
      c.abort(c.enclosingPosition, s"Can't find subclasses for sealed trait: $tpe")
    else {
      inProgress ::= tpe
      val subClassGens = subClasses
        .map(_.asType.toType)
        .map(tr => q"${arbitrary(tr)}.arbitrary")
      inProgress = inProgress.tail

      q"""org.scalacheck.Arbitrary[$tpe](org.scalacheck.Gen.oneOf[$tpe](..$subClassGens))"""
    }
  }

  /** Checks that type is sealed trait */
  private def isSealedTrait(tpe: Type): Boolean =
    tpe.typeSymbol.asClass.isSealed

  /** Checks that type is Array */
  private def isArray(tpe: Type): Boolean = {
    tpe.typeConstructor =:= c.typeOf[Array[_]].typeConstructor
  }

  /** Checks that class is case class */
  private def isCaseClass(tpe: Type): Boolean = {
    // Rendering the type completes its symbol, so a class read from a class file has its case flag
    tpe.toString
    tpe.typeSymbol.isClass &&
      tpe.typeSymbol.asClass.isCaseClass
  }

  /** Checks that class is AnyVal */
  private def isAnyVal(tpe: Type): Boolean =
    tpe.typeConstructor <:< typeOf[AnyVal]

  /** Checks that class is Option */
  private def isOption(tpe: Type): Boolean = {
    tpe.typeConstructor =:= c.typeOf[Option[_]].typeConstructor
  }

  /** Checks that class is Seq */
  private def isSeq(tpe: Type): Boolean = {
    tpe.typeConstructor =:= c.typeOf[Seq[_]].typeConstructor
  }

  /** Checks that class is List */
  private def isList(tpe: Type): Boolean = {
    tpe.typeConstructor =:= c.typeOf[List[_]].typeConstructor
  }

  /** Checks that class is Try */
  private def isTry(tpe: Type): Boolean = {
    tpe.typeConstructor =:= c.typeOf[scala.util.Try[_]].typeConstructor
  }

  /** Checks that class is Future */
  private def isFuture(tpe: Type): Boolean = {
    tpe.typeConstructor =:= c.typeOf[Future[_]].typeConstructor
  }

  /** Checks that class is Map */
  private def isMap(tpe: Type): Boolean = {
    tpe.typeConstructor =:= c.typeOf[Map[_, _]].typeConstructor
  }

  /** Get type of field (argument) of case class */
  private def memberType(tpe: Type, member: MethodSymbol): Type = {
    member.typeSignatureIn(tpe) match {
      case NullaryMethodType(returnType) => returnType
    }
  }

  /** Get names and types of the case accessors of a case class */
  private def membersInfo(tpe: Type): List[(String, Type)] =
    tpe.decls.toList.collect {
      case m: MethodSymbol if m.isCaseAccessor =>
        val methodName = m.name.decodedName.toString
        val memberTpe = memberType(tpe, m)

        methodName -> memberTpe
    }

  private def traversableArbitrary(innerArb: Tree): Tree =
    q"org.scalacheck.Arbitrary(org.scalacheck.Gen.listOf($innerArb.arbitrary))"

  private def tuple2Arbitrary(key: Type, value: Type): Tree =
    q"""org.scalacheck.Arbitrary {
          for { n <- ${arbitrary(key)}.arbitrary; m <- ${arbitrary(value)}.arbitrary } yield (n, m)
        }"""

  /**
   * Builds a named argument such as `age = age`, tying each yielded field to the generator bound
   * under the same name.
   */
  private def buildForBody(name: String): Tree =
    q"${TermName(name)} = ${TermName(name)}"

  private def buildForExpr(name: String, tpe: Type): Tree =
    fq"""${TermName(name)} <- ${arbitrary(tpe)}.arbitrary"""

  /** Generator of arbitrary instances */
  private def arbitrary(tpe: Type): Tree = tpe.dealias match {
    // A type met again inside its own derivation, i.e. a recursive type, comes from the implicit
    // in scope, read lazily so that `implicit lazy val arb: Arbitrary[A] = Arb.smart[A]` works.
    case tp if inProgress.exists(_ =:= tp) =>
      q"org.scalacheck.Arbitrary(org.scalacheck.Gen.lzy(implicitly[org.scalacheck.Arbitrary[$tp]].arbitrary))"
    // An object, such as a case object, has no fields to build: its one value is the object itself.
    case tp if tp.typeSymbol.isModuleClass =>
      q"org.scalacheck.Arbitrary(org.scalacheck.Gen.const(${internal.gen.mkAttributedRef(tp.typeSymbol.asClass.module)}))"
    // Value case classes (AnyVal) skip this branch and fall through to an implicit lookup at the
    // call site.
    case tp if isCaseClass(tp) && !isAnyVal(tp) =>
      inProgress ::= tp
      val clsInfo = membersInfo(tp)
      val forBody = clsInfo.map(_._1).map(buildForBody)
      val forKeys = clsInfo.map { case (n, t) => buildForExpr(n, t) }
      inProgress = inProgress.tail

      // Arguments are passed by name (see buildForBody), so the order of generators does not
      // decide which value fills which field.
      q"""org.scalacheck.Arbitrary(for (..$forKeys) yield new $tp(..$forBody))"""
    case tp if isArray(tp) =>
      tp.baseType(typeOf[Array[_]].typeSymbol) match {
        case TypeRef(_, _, arg :: Nil) =>
          // toArray needs a ClassTag for the element type where the expansion is compiled.
          q"""org.scalacheck.Arbitrary {
                org.scalacheck.Gen.listOf(${arbitrary(arg)}.arbitrary).map(_.toArray[$arg])
              }"""
        case NoType =>
          c.abort(c.enclosingPosition, "Unknown type for Array.")
      }
    case tp if isOption(tp) =>
      tp.baseType(typeOf[Option[_]].typeSymbol) match {
        case TypeRef(_, _, arg :: Nil) =>
          q"org.scalacheck.Arbitrary.arbOption[$arg](${arbitrary(arg)})"
        case NoType =>
          c.abort(c.enclosingPosition, "Unknown type for Option.")
      }
    case tp if isList(tp) =>
      tp.baseType(typeOf[List[_]].typeSymbol) match {
        case TypeRef(_, _, arg :: Nil) =>
          traversableArbitrary(arbitrary(arg))
        case NoType =>
          c.abort(c.enclosingPosition, "Unknown type for List.")
      }
    case tp if isSeq(tp) =>
      tp.baseType(typeOf[Seq[_]].typeSymbol) match {
        case TypeRef(_, _, arg :: Nil) =>
          traversableArbitrary(arbitrary(arg))
        case NoType =>
          c.abort(c.enclosingPosition, "Unknown type for Seq.")
      }
    case tp if isTry(tp) =>
      tp.baseType(typeOf[scala.util.Try[_]].typeSymbol) match {
        case TypeRef(_, _, arg :: Nil) =>
          q"org.scalacheck.Arbitrary.arbTry[$arg](${arbitrary(arg)})"
        case NoType =>
          c.abort(c.enclosingPosition, "Unknown type for Try.")
      }
    case tp if isFuture(tp) =>
      tp.baseType(typeOf[Future[_]].typeSymbol) match {
        case TypeRef(_, _, arg :: Nil) =>
          q"org.scalacheck.Arbitrary.arbFuture[$arg](${arbitrary(arg)})"
        case NoType =>
          c.abort(c.enclosingPosition, "Unknown type for Future.")
      }
    case tp if isMap(tp) =>
      tp.baseType(typeOf[Map[_, _]].typeSymbol) match {
        case TypeRef(_, _, key :: value :: Nil) =>
          // Gen.nonEmptyMap means a derived Map always has at least one entry, unlike List and
          // Seq, which may be empty.
          q"org.scalacheck.Arbitrary(org.scalacheck.Gen.nonEmptyMap[$key, $value](${tuple2Arbitrary(key, value)}.arbitrary))"
        case NoType =>
          c.abort(c.enclosingPosition, "Unknown type for Map.")
      }
    // Must stay below the Option, List and Try cases: those types are sealed too, and deriving
    // them here would build them from their subclasses instead of ScalaCheck's own instances.
    case tp if isSealedTrait(tp) =>
      buildAdt(tp)
    case tp =>
      // Fallback: expansion compiles only if an Arbitrary for this type is in implicit scope where
      // the macro is used.
      q"implicitly[org.scalacheck.Arbitrary[$tp]]"
  }

  // tailrec method for generating `arbitraries` with types
  @scala.annotation.tailrec
  private def arbitrary(fields: List[(String, Type)], result: List[Tree]): List[Tree] =
    fields match {
      case Nil =>
        // if no fields left, return resulted list
        result
      case (name, tpe) :: tail =>
        // for each field build a generator expression
        arbitrary(tail, buildForExpr(name, tpe) :: result)
    }

  def smart_impl[A: WeakTypeTag]: Tree = {
    val rootType = weakTypeOf[A]
    inProgress ::= rootType

    // Sealed traits are tried first; a case class extending nothing sealed goes on to the
    // case-class path.
    if (isSealedTrait(rootType)) buildAdt(rootType)
    else if (!isCaseClass(rootType))
      c.abort(c.enclosingPosition, s"$rootType must be a case class or sealed trait!")
    else {
      // Get all fields of a rootType case class
      // It must be `def`
      val caseAccessorMethods: List[MethodSymbol] =
        rootType.decls.toList.collect {
          case m: MethodSymbol if m.isCaseAccessor => m
        }

      // Generate all types of fields
      val members =
        caseAccessorMethods
          .map { m =>
            val methodName = m.name.decodedName.toString
            val memberTpe = memberType(rootType, m)

            methodName -> memberTpe
          }

      // generating left side of for comprehension
      val forKeys = arbitrary(members, Nil)
      val yieldBody = caseAccessorMethods
        .map(m => buildForBody(m.name.decodedName.toString))

      q"""org.scalacheck.Arbitrary(for (..$forKeys) yield new $rootType(..$yieldBody))"""
    }
  }

  def dummy_impl[A: WeakTypeTag]: Tree = {
    val rootType = weakTypeOf[A]

    val caseAccessorMethods: List[MethodSymbol] =
      rootType.decls.toList.collect {
        case m: MethodSymbol if m.isCaseAccessor => m
      }

    val forKeys = caseAccessorMethods
      .map { m =>
        val fieldName = TermName(m.name.decodedName.toString)
        val fieldType = memberType(rootType, m)

        fieldName -> fieldType
      }
      .map {
        case (fieldName, fieldType) =>
          fq"$fieldName <- implicitly[Arbitrary[$fieldType]].arbitrary"
      }

    val yieldBody = caseAccessorMethods
      .map(m => buildForBody(m.name.decodedName.toString))

    // Unqualified Arbitrary: the call site must import org.scalacheck.Arbitrary. Fields are never
    // derived here; each one needs an implicit instance.
    q"""Arbitrary(for (..$forKeys) yield new $rootType(..$yieldBody))"""
  }
}
