package com.ixvavex.common_ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout
import com.ixvavex.common_ui.R

/**
 * Classe encargada de implementar la animación en la vista.
 * Esta clase es lo que se implementa en el atributo `layout_behavior` de XML
 */
class ClipSDKCollapsingItemBehavior(private val context: Context, attributes: AttributeSet? = null) : CoordinatorLayout.Behavior<View>(context, attributes) {

    /**
     * These fields are captured once by calculateInitialProperties; paddings default to 0 when not
     * set in XML.
     */
    private var scrollRange = 0
    private var initialYPosition = 0
    private var initialXPosition = 0
    private var changeBehaviorPoint = 0f
    private var initialHeight = 0
    private var finalHeight = 0
    private var initialWidth = 0
    private var finalStartPadding = 0
    private var finalTopPadding = 0

    init {
        finalHeight = context.resources
                .getDimensionPixelSize(R.dimen.clip_sdk_action_bar_default_height_material)
        val array = context.theme
                .obtainStyledAttributes(attributes, R.styleable.ClipSDKCollapsingItemBehavior, 0, 0)
        // The resource dimension is only the default; the XML attribute overrides it.
        finalHeight = array.getDimensionPixelSize(R.styleable.ClipSDKCollapsingItemBehavior_final_height, finalHeight)
        finalStartPadding = array.getDimensionPixelSize(R.styleable.ClipSDKCollapsingItemBehavior_final_start_padding, finalStartPadding)
        finalTopPadding = array.getDimensionPixelSize(R.styleable.ClipSDKCollapsingItemBehavior_final_top_padding, finalTopPadding)
        array.recycle()
    }

    /**
     * Método encargado de capturar información importante de la vista
     */
    private fun calculateInitialProperties(child: View, dependency: AppBarLayout) {
        scrollRange = dependency.totalScrollRange
        initialYPosition = child.top
        initialHeight = child.height
        initialWidth = child.width
        initialXPosition = child.left
        changeBehaviorPoint = .9f
    }

    /**
     * Verifica si existe una dependencia entre la vista y el toolbar
     */
    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return dependency is AppBarLayout
    }

    /**
     * Método obligatorio a implementar para el comportamiento. Recibe las vistas el scroll y
     * hace las modificaciones pertinentes según el scroll.
     */
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View,
                                        dependency: View): Boolean {
        // Zero means not yet captured, so the starting geometry is read on the first change, from
        // the unscrolled layout.
        if (scrollRange == 0) {
            calculateInitialProperties(child, dependency as AppBarLayout)
        }
        // AppBarLayout y runs from 0 when expanded to -scrollRange when collapsed, so this ratio
        // falls from 1 to 0. With scrollRange 200 and y -50 it is 0.75.
        val lastScrollPositionDividedByFinalScroll = (scrollRange + dependency.getY()) / scrollRange
        // Si el avance del scroll es inferior al punto en que quiero que suceda la animación
        // inicio a hacerla.
        if (lastScrollPositionDividedByFinalScroll < changeBehaviorPoint) {
            // Rescales the ratio so the effect starts at 0.9 and completes at 0. A ratio of 0.45
            // gives 0.5, and a ratio of 0 gives 1.
            val factorNormalization = 1 - lastScrollPositionDividedByFinalScroll / changeBehaviorPoint
            // scale
            val scaledValue = (initialHeight - (initialHeight - finalHeight) * factorNormalization) / initialHeight
            child.scaleX = scaledValue
            child.scaleY = scaledValue
            // anim
            val differenceApplied = initialXPosition - finalStartPadding
            val prog1 = differenceApplied.toFloat()
            // Scaling is around the centre, so the visible left edge already moved in by half the
            // lost width. Adding it makes that edge land at finalStartPadding.
            val prog2 = initialWidth * (1 - scaledValue) / 2
            child.translationX = -(prog1 + prog2) * factorNormalization
            // Aplico restando la mitad de la diferencia entre los alturas para centrar la imagen en la Y
            child.translationY = -(initialYPosition - finalTopPadding + initialHeight * (1 - scaledValue) / 2) * factorNormalization
            child.alpha = 1 - factorNormalization
        } else {
            // Modifico la posición en función del scroll
            val move = (initialYPosition - finalTopPadding) * (1 - lastScrollPositionDividedByFinalScroll)
            // Sets left directly and translates the view toward finalTopPadding in step with the
            // scroll without a layout pass.
            child.left = initialXPosition
            child.scaleX = 1F
            child.scaleY = 1F
            child.translationX = 0F
            child.translationY = -move
            child.alpha = 1F
        }
        return true
    }
}
