/*
 * Wraps a File so that collections of wrappers sort by file name in String.compareTo order, with
 * compareTo reduced to -1, 0 or 1.
 */
package jp.melvono.hiron.StudyManager;

import java.io.File;

class BkFileWrapper implements java.lang.Comparable {
    public BkFileWrapper(File file) {
        this.file = file;
    }

    @Override
    public int compareTo(Object object) {
        // -1 - このオブジェクトがobjectより小さいときは負の値
        //  0 - このオブジェクトがobjectと等しいときはゼロ
        //  1 - このオブジェクトがobjectより大きいときは正の値
        int result = 0;
        // An argument that is not a BkFileWrapper throws ClassCastException here.
        BkFileWrapper wrapper = (BkFileWrapper) object;
        // Wrapperの辞書順
        if (file.getName().compareTo(wrapper.getFile().getName()) > 0) {
            result = 1;
        } else if (file.getName().compareTo(wrapper.getFile().getName()) < 0) {
            result = -1;
        }
        return result;
    }

    public File getFile() {
        return file;
    }

    private File file;
}
