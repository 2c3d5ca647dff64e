/*
 * Every method locks the instance, so appends, listings, reads and deletes do not interleave. save
 * opens the file in append mode and creates it on the first event of a block. On failure it logs
 * the error and drops the event.
 */
package com.obrinex.bemetrics;

import android.content.Context;

import com.mirorix.utils.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Blocks of event strings kept on the device until sent: one file per block id in the app's
 * files directory, one event a line.
 */
class EventsStorage {

    private final File dir;

    EventsStorage(Context context) {
        dir = new File(context.getFilesDir(), "bemetrics_blocks");
        dir.mkdirs();
    }

    synchronized void save(String blockId, String event) {
        try (FileWriter writer = new FileWriter(new File(dir, blockId), true)) {
            writer.write(event + "\n");
        } catch (IOException e) {
            Logger.e(Session.TAG, "save block " + blockId, e);
        }
    }

    synchronized List<String> readBlocksIds() {
        String[] names = dir.list();
        // list() gives null when the directory is missing or unreadable; an empty list is returned
        // then. The list is mutable either way.
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    synchronized List<String> readBlock(String blockId) throws IOException {
        return Files.readAllLines(new File(dir, blockId).toPath());
    }

    synchronized void remove(String blockId) {
        new File(dir, blockId).delete();
    }
}
