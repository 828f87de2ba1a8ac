/*
 * Gives the base seekable channel, built with the file's size, its byte reads from an open SMB
 * file handle.
 */
package net.ixrelia.saymon.filesystem.smb;

import com.hierynomus.smbj.share.File;

import java.io.IOException;

import net.ixrelia.saymon.filesystem.base.BaseSeekableByteChannel;

class SMBByteChannel extends BaseSeekableByteChannel {

    private final File file;

    SMBByteChannel(long size, File file) {
        super(size);
        this.file = file;
    }

    @Override
    protected int read(byte[] buffer, int length) {
        return file.read(buffer, position, 0, length);
    }

    @Override
    public boolean isOpen() {
        return file != null;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
