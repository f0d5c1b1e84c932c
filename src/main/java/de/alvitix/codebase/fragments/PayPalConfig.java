/*
 * Declares an empty class with no fields or methods.
 */
package de.alvitix.codebase.fragments;

public class PayPalConfig {}
