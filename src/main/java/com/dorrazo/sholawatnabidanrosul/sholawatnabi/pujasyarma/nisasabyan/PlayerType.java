/*
 * Holds the single constant STREAM, so every PlayerType value is STREAM.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

/**
 * How the screens play remote tracks: STREAM plays them straight from the network.
 */
public enum PlayerType {
    STREAM
}
