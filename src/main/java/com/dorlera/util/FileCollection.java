/*
 * Walks a directory tree depth-first and lists the entries the selector accepts. Each accepted
 * directory appears before its own members.
 */
package com.dorlera.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The files and directories under a root directory, recursively, that a {@link FileCollectionSelector} selects.
 * A directory is given before its members.
 */
public final class FileCollection implements Iterable<File> {

    private final File root;
    private final FileCollectionSelector selector;

    public FileCollection(File root, FileCollectionSelector selector) {
        this.root = root;
        this.selector = selector;
    }

    public File getRoot() {
        return root;
    }

    @Override
    public Iterator<File> iterator() {
        // The whole list is built each time an iterator is requested, so each iterator is a
        // snapshot of the tree at that moment.
        List<File> files = new ArrayList<File>();
        collect(root, files);
        return files.iterator();
    }

    private void collect(File dir, List<File> files) {
        File[] members = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read, and that branch is
        // then skipped.
        if (members == null) {
            return;
        }
        for (File f : members) {
            // A rejected directory is not descended into, so nothing below it appears.
            if (selector.accept(f)) {
                files.add(f);
                if (f.isDirectory()) {
                    collect(f, files);
                }
            }
        }
    }
}
