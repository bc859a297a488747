/*
 * Supplies Gson with a SwipeCard built around an empty Hashtable, which deserialization then
 * fills; JobServices registers it.
 */
package com.ixvavex.payments.jobs

import com.google.gson.InstanceCreator
import com.ixvavex.payments.models.payment.internal.cards.SwipeCard
import java.lang.reflect.Type
import java.util.Hashtable

class SwipeCardInstanceCreator: InstanceCreator<SwipeCard> {

    override fun createInstance(type: Type): SwipeCard {
        return SwipeCard(Hashtable())
    }
}
