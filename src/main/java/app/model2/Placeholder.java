/*
 * Empty class with no fields or behavior; its instances carry no data.
 */
package app.model2;

public class Placeholder {
}
