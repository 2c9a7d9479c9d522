package com.pritafen.japanesemeditationmusic;

/** How the screens are to play their tracks, as the preferences hold it. */
public enum PlayerType { STREAM }
