/*
 * Combines several animations into one. update forwards to each child in order, and the group
 * needs updating while any child does.
 */
package com.evsaria.dev.java.classes.animation

class AnimationGroup(vararg animations: Animation) : Animation() {

    private val animations = ArrayList<Animation>()

    init {
        this.animations.addAll(animations)
    }

    override fun update() {
        for (animation in animations) animation.update()
    }

    override fun isNeedUpdate(): Boolean {
        for (animation in animations) if (animation.isNeedUpdate()) return true
        return false
    }
}
