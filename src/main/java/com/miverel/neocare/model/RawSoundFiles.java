/*
 * Maps a one-based sound number to a raw audio resource id, or -1 when out of range.
 */
package com.miverel.neocare.model;

import com.miverel.neocare.R;

public class RawSoundFiles {
    private static final int[] RAW_SOUND_FILES = {
        R.raw.ping,
        R.raw.atone,
        R.raw.fire,
        R.raw.watch,
        R.raw.buzzer,
        R.raw.klaxon
    };

    public static  int get(int id) {
        int ret = -1;
        // Id 6 gives klaxon; 7 gives -1.
        if ((id > 0) && (id <= RAW_SOUND_FILES.length)) {
            ret = RAW_SOUND_FILES[id-1];
        }
        return ret;
    }

}
