/*
 * Holds three plain strings, a key, value and label, with no behaviour.
 */
package lorvilia.opencart.mobikul;

class TextTriple {
    String key, value, label;
}
