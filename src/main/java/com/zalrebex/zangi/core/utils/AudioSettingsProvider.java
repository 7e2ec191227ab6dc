/*
 * Chooses audio processing settings for the phone the app runs on. getDeviceAudioSettings tests
 * the build's device name, model and brand against fixed lists in a set order and returns on the
 * first match. If nothing matches, it falls back to a choice by Android API level.
 * loadAudioSettings first looks for a serialized settings string in the configuration service and
 * calls getDeviceAudioSettings only when none is stored. Nothing is cached, so each call reads
 * Build and the configuration again and returns a new object.
 */
package com.zalrebex.zangi.core.utils;

import android.os.Build;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;

public class AudioSettingsProvider
{

    public static AudioProcessSettings getDeviceAudioSettings()
    {
        // Build values are lowercased, but each test uses equalsIgnoreCase, so a list entry
        // matches in any case; for example, the entry HTC One written with capitals still matches.
        String lowerCaseModel = Build.MODEL.toLowerCase();
        String lowerCaseDevice = Build.DEVICE.toLowerCase();
        String lowerCaseBrand = Build.BRAND.toLowerCase();

       

        // Tests run top to bottom and the first hit returns, so order decides the result for a
        // phone that fits several tests. Each device in this first group gets the no-argument
        // settings.
        if ("GT-S7562".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("SCH-I415".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("GT-S5300".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("GT-S6102".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();


        if ("GT-I9070".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("GT-I9100".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("SCH-I415".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("SCH-I425".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("SCH-I535".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("SPH-D710".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("GT-I9300".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("SAMSUNG-SGH-I747".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("SPH-L710".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("SPH-D710".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("SGH-T999".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("GT-I8190".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("SAMSUNG-SGH-I337".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("GT-N7000".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("GT-N7100".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("GT-N7105".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("SGH-T889".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("GT-P3100".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("GT-P7500".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("GT-P7510".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        if ("GT-I915".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();


        // From here the tests compare the model string rather than the device name.
        if ("C6903".equalsIgnoreCase(lowerCaseModel))
            return new AudioProcessSettings();

        if ("HTC One".equalsIgnoreCase(lowerCaseModel))
            return new AudioProcessSettings();

        if ("MI 4W".equalsIgnoreCase(lowerCaseModel))
            return new AudioProcessSettings();

        if ("huawei p7-l10".equalsIgnoreCase(lowerCaseModel))
            return new AudioProcessSettings();

        if ("sm-g900h".equalsIgnoreCase(lowerCaseModel))
            return new AudioProcessSettings();

        if ("sm-n900".equalsIgnoreCase(lowerCaseModel))
            return new AudioProcessSettings();

        // One test covers three model strings joined by ||, and any one of them selects the
        // no-argument settings.
        if ("D6633".equalsIgnoreCase(lowerCaseModel) || "D6603".equalsIgnoreCase(lowerCaseModel) || "D6503".equalsIgnoreCase(lowerCaseModel))
            return new AudioProcessSettings();


        if ("kingdom_row".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings();

        // hammerhead and model 6037K both get (true, 5, 3). Device tests come before the brand
        // test, so a phone with device hammerhead and brand LGE gets these values, not the LGE
        // ones further down.
        if ("hammerhead".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings(true, 5, 3);

        // Only this model uses the ten-argument constructor.
        if ("Nexus 4".equalsIgnoreCase(lowerCaseModel))
            return new AudioProcessSettings(3, 5, 2, 2, 167, 25, 0, 0, 3, 3);

        if ("nexus 6".equalsIgnoreCase(lowerCaseModel))
            return new AudioProcessSettings();

        if ("6037K".equalsIgnoreCase(lowerCaseModel))
            return new AudioProcessSettings(true, 5, 3);


        // The brand test comes after every device and model test, so it applies only to an LGE
        // phone that none of those tests caught.
        if ("LGE".equalsIgnoreCase(lowerCaseBrand))
            return new AudioProcessSettings(3, 5, 7, 3);

        // Q391 gets the same arguments as the final fallback. The test still matters on API 22 and
        // above, where the device would otherwise fall through to (2, 4, 2, 2).
        if ("Q391".equalsIgnoreCase(lowerCaseDevice))
            return new AudioProcessSettings(3, 5, 3, 3);

        
        // Reached only by phones that no test above matched. API level 22 or higher gets (2, 4, 2,
        // 2), and anything older gets (3, 5, 3, 3).
        if (Build.VERSION.SDK_INT >= 22) {
        	return new AudioProcessSettings(2, 4, 2, 2);
        }

        return new AudioProcessSettings(3, 5, 3, 3);
    }



    // Stored settings take precedence over the per-device defaults.
    public static AudioProcessSettings loadAudioSettings() {
        // The key is a fixed literal and the default is null, so null here means no settings were
        // saved under that key.
        String deviceSettings = ZangiEngine.getInstance().getConfigurationService().getString("AUDIO_SETTINGScom.beint.zangi.core.c.b", null);
        if(deviceSettings != null)
        	return AudioProcessSettings.deserialize(deviceSettings);
        else 
        	return getDeviceAudioSettings();
    }
}
