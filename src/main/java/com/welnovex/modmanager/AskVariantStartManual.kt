/*
 * Forwards each call unchanged to AppModel.askVariant and returns that call's nullable string
 * result.
 */
package com.welnovex.modmanager

internal class AskVariantStartManual(private val model: AppModel) :
    (String, List<Flows.Variant>) -> String? {
    override fun invoke(name: String, variants: List<Flows.Variant>) =
        model.askVariant(name, variants)
}
