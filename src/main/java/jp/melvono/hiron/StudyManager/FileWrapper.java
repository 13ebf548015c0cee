package jp.melvono.hiron.StudyManager;

import java.io.File;

/**
 * {@link File} wrapper used for sorting by file name
 */
class FileWrapper implements Comparable<Object> {
        private File file;

        public FileWrapper (File file) {
                this.file = file;
        }

        /**
         * Orders by plain String.compareTo on the name, so the sort is case-sensitive and "B"
         * comes before "a".
         */
        public int compareTo(Object o) {
                FileWrapper other = (FileWrapper) o;
                if        (this.file.getName().compareTo(other.getFile().getName()) > 0) {
                        return 1;        // THIS FILE NAME IS GREATER THAN THE OTHER FILE NAME
                } else if (this.file.getName().compareTo(other.getFile().getName()) < 0) {
                        return -1;        // THIS FILE NAME IS SMALLER THAN THE OTHER FILE NAME
                } else {
                        return 0;        // THE FILE NAMES CONSIST THE SAME CHARACTERS
                }


        }

        /**
         * @return the file
         */
        public File getFile() {
                return file;
        }

}
