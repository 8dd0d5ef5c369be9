/*
 * Declaration order matters: Prayer.compareTo sorts prayers by these ordinals, with Slihot first.
 */
package app.obnolix;

public enum PrayerType {
	Slihot, Shaharit, Minha, Arvit, Omer, Levana, Mazon, Meen, Nefashot, Hagomel, Default
}
