/*
 * Enumerates eighteen time kinds, declared in order from None and NoneDisplay through KochavimTam.
 */
package app.obnolix;

public enum ZmanType {
    None,
    NoneDisplay,
    Alot90,
    Alot72,
    Mishyakir,
    Netz,
    ShmaMA,
    ShmaGra,
    TfilaMA,
    TfilaGra,
    Hatzot,
    MinhaGdola,
    MinhaKtana,
    PlagMinha,
    ShabosEntery,
    Shkiya,
    Kochavim,
    KochavimTam;
}
