package com.dorlera.util;

import java.io.File;

/**
 * Decides which files and directories belong to a {@link FileCollection}.
 */
public interface FileCollectionSelector {

    /**
     * @param file a file or directory under the collection's root
     * @return {@code true} if it is selected; a directory not selected is left out with all under it
     */
    boolean accept(File file);
}
