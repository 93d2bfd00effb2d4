// Stand-in for the checked-exceptions compiler plugin's annotation, which is not served for Scala 2.12.
package coop.plausible.nx

class UncheckedExceptions extends scala.annotation.StaticAnnotation
