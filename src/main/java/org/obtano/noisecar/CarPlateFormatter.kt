/*
 * Returns the fourth slash-separated field quoted, e.g. "a/b/c/D" gives 'D'.
 */
package org.obtano.noisecar

internal object CarPlateFormatter : (String) -> CharSequence {
    override fun invoke(car_plate: String): CharSequence = "'${car_plate.split("/")[3]}'"
}
