/*
 * Wipes the app's local state: it clears the default preferences synchronously with commit, then
 * walks the top level of the data directory and deletes each entry except "lib", depth-first.
 */
package com.valralin;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Erases the app's data: the stored values and every file under its data folder but "lib".
 */
public class StorageUtils {

    private final Context context;

    public StorageUtils(Context context) {
        this.context = context;
    }

    public void clearApplicationData() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        File[] arquivos = context.getDataDir().listFiles();
        if (arquivos != null) {
            for (File arquivo : arquivos) {
                if (!arquivo.getName().equals("lib")) {
                    apagar(arquivo);
                }
            }
        }
    }

    /**
     * Children go before their parent because File.delete fails on a non-empty directory; a plain
     * file lists as null and is deleted directly.
     */
    private void apagar(File arquivo) {
        File[] filhos = arquivo.listFiles();
        if (filhos != null) {
            for (File filho : filhos) {
                apagar(filho);
            }
        }
        arquivo.delete();
    }
}
