/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.nordario.hi.android.game;

class GameStub {
}
