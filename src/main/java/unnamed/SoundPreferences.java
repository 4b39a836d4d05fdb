/*
 * Holds on/off flags for sounds numbered 0 to 41 and saves the enabled ones among nine
 * configurable sounds to the "sound.preferences" file. Construction enables every sound, then
 * disables the configurable ones and re-enables those listed in the file, or all of them when the
 * file is absent. setSoundStates updates the flags and rewrites the file.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SoundPreferences
{

    public SoundPreferences()
    {
        initSoundIds();
        initSounds();
    }

    public boolean setSoundStates(boolean soundsStates[])
    {
        disableAllSounds();
        int count = 0;
        for(int i = 0; i < soundsStates.length; i++)
        {
            // soundsStates[i] controls defaultSounds[i], so it may hold at most nine entries.
            soundEnabled[defaultSounds[i]] = soundsStates[i];
            if(soundsStates[i])
                count++;
        }

        int savedSounds[] = new int[count];
        int j = 0;
        for(int i = 0; i < defaultSounds.length; i++)
            if(soundEnabled[defaultSounds[i]])
                savedSounds[j++] = defaultSounds[i];

        try
        {
            // Example: if only the first state is true, {24} is saved. On IOException the
            // in-memory flags keep their new values and false is returned.
            saveSoundPreferences(savedSounds);
        }
        catch(IOException e)
        {
            return false;
        }
        return true;
    }

    public boolean isSoundEnabled(int sound)
    {
        // Number 120 lies outside the 42-entry arrays, so it is handled first: always enabled,
        // with an empty name.
        if(sound == 120)
            return true;
        else
            return soundEnabled[sound];
    }

    public String getSoundName(int sound)
    {
        if(sound == 120)
            return "";
        else
            return StringTable.getString(soundIds[sound]);
    }

    private int[] loadSoundPreferences()
        throws IOException
    {
        SettingsAccess sa = new SettingsAccess();
        AbstractFileStore storage = sa.getFileStore();
        if(storage.exists("sound.preferences"))
        {
            InputStream input = storage.openInput("sound.preferences");
            int sounds[] = StreamUtil.readIntArray(input);
            input.close();
            return sounds;
        } else
        {
            return defaultSounds;
        }
    }

    private void saveSoundPreferences(int sounds[])
        throws IOException
    {
        SettingsAccess sa = new SettingsAccess();
        AbstractFileStore storage = sa.getFileStore();
        OutputStream output = storage.openOutput("sound.preferences");
        StreamUtil.writeIntArray(sounds, output);
        output.close();
    }

    private void initSoundIds()
    {
        // Sounds without a name string keep -1.
        for(int i = 0; i < soundIds.length; i++)
            soundIds[i] = -1;

        soundIds[24] = 417;
        soundIds[8] = 410;
        soundIds[9] = 412;
        soundIds[25] = 414;
        soundIds[10] = 416;
        soundIds[11] = 409;
        soundIds[27] = 411;
        soundIds[28] = 413;
        soundIds[29] = 415;
    }

    private void initSounds()
    {
        enableAllSounds();
        loadSavedSounds();
    }

    private void enableAllSounds()
    {
        for(int i = 0; i < soundEnabled.length; i++)
            soundEnabled[i] = true;

    }

    private void loadSavedSounds()
    {
        try
        {
            int activeSounds[] = loadSoundPreferences();
            // Sounds outside defaultSounds keep the true set by enableAllSounds. An IOException
            // while loading leaves every flag true.
            disableAllSounds();
            for(int i = 0; i < activeSounds.length; i++)
                soundEnabled[activeSounds[i]] = true;

        }
        catch(IOException e) { }
    }

    private void disableAllSounds()
    {
        for(int i = 0; i < defaultSounds.length; i++)
            soundEnabled[defaultSounds[i]] = false;

    }

    /**
     * Returns the internal array, not a copy, so writes to it change which sounds the other
     * methods touch.
     */
    public int[] getDefaultSounds()
    {
        return defaultSounds;
    }

    private final int soundIds[] = new int[42];
    private final boolean soundEnabled[] = new boolean[42];
    private final int defaultSounds[] = {
        24, 8, 9, 25, 10, 11, 27, 28, 29
    };

}
