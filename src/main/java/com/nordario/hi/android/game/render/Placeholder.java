/*
 * Package-private class with no fields or methods.
 */
package com.nordario.hi.android.game.render;

class Placeholder {

}
