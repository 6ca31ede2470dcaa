/*
 * Declares an empty class, with no members, in this package.
 */
package one.mixin.desktop.drop

class `DesktopDropPlugin$$ExternalSyntheticApiModelOutline0`
