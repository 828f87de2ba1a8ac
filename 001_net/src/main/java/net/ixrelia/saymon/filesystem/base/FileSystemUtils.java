package net.ixrelia.saymon.filesystem.base;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileSystemUtils {
  private static final Logger log = LoggerFactory.getLogger(FileSystemUtils.class);
  public static final String UNIX_SEPARATOR = "/";

  private FileSystemUtils() {
  }

  /**
   * Writes one line such as "f 1024 name.log"; type letter, size, file name. Append failures are
   * swallowed.
   */
  public static void trace(Path path, BasicFileAttributes attrs, Appendable target) {
    try {
      if (attrs.isDirectory()) {
        target.append('d');
      } else if (attrs.isRegularFile()) {
        target.append('f');
      } else if (attrs.isSymbolicLink()) {
        target.append('l');
      } else {
        target.append('?');
      }
      target.append(' ');
      target.append(String.valueOf(attrs.size()));
      target.append(' ');
      // getFileName() is null for a root path, which would throw here.
      target.append(path.getFileName().toString());
    } catch (IOException ignore) {
      // do nothing here
    }
  }

  public static FileTime toFileTime(long millis) {
    return FileTime.from(millis, TimeUnit.MILLISECONDS);
  }

  public static Set<PosixFilePermission> readOnlyPermissions() {
    return Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.GROUP_READ, PosixFilePermission.OTHERS_READ);
  }

  public static Optional<FoundLine> searchInFile(Path filePath, String substring) throws IOException {
    return searchInFile(filePath, substring, Integer.MAX_VALUE);
  }

  public static Optional<FoundLine> searchInFile(Path filePath, String substring, int searchInLastNLines) throws IOException {
    return searchInFile(filePath, substring, searchInLastNLines, Charset.defaultCharset());
  }

  /**
   * Scans the file backwards in chunks and returns the line nearest the end that contains
   * substring, with its count from the end (last line is 1).
   */
  public static Optional<FoundLine> searchInFile(Path filePath, String substring, int searchInLastNLines, Charset charset) throws IOException {
    String lineSeparator = "\n";
    // the separator's own bytes in this charset, without a byte order mark that getBytes may add
    byte[] separator = lineSeparator.getBytes(charset);
    separator = Arrays.copyOfRange(separator, 2 * separator.length - (lineSeparator + lineSeparator).getBytes(charset).length, separator.length);
    long startTime = System.currentTimeMillis();
    try (SeekableByteChannel fileChannel = Files.newByteChannel(filePath)) {
      long fileSize = fileChannel.size();
      long position = fileSize;
      int bufferSize = 8192;  // Размер буфера чтения
      // Remote reads are costly per call, so they use a 64 KiB buffer instead of 8 KiB.
      if (filePath.getFileSystem() instanceof RemoteFileSystem) {
        bufferSize *= 8;
      }
      log.debug("searchInFile='{}', size={}, bufferSize={}", filePath, fileSize, bufferSize);
      ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
      int lineCount = 0; // Счетчик строк
      String foundLine = null;
      byte[] leftover = new byte[0]; // Остаток строки между чтениями, undecoded
      // Stops at the file start or once more lines than searchInLastNLines have been counted.
      while (position > 0 && lineCount <= searchInLastNLines) {
        int readSize = (int) Math.min(bufferSize, position);
        position -= readSize;  // Перемещаем позицию назад
        buffer.clear().limit(readSize); // only the bytes before the previous chunk
        fileChannel.position(position); // Переходим к нужной позиции в файле
        fileChannel.read(buffer); // Читаем в буфер
        buffer.flip();

        // Bytes are decoded together with the later chunk's leftover bytes, so a multi-byte
        // character split at the chunk boundary is decoded whole.
        byte[] chunk = Arrays.copyOf(buffer.array(), buffer.limit() + leftover.length);
        log.trace("File='{}', size={}, progress={}", filePath, fileSize, ((double) position / fileSize));
        // leftover is the partial first line of the later chunk, so it goes after this earlier
        // chunk's bytes.
        System.arraycopy(leftover, 0, chunk, buffer.limit(), leftover.length);
        String fullChunk = new String(chunk, charset); // Объединяем с ранее сохраненным остатком
        String[] chunkLines = fullChunk.split(lineSeparator); // Разбиваем на строки

        // Сохраняем первую строку куска для следующего чтения (it may be partial); at the file start
        // it is a whole line and is searched now. The last line of the file counts as 1.
        int first = position > 0 && chunkLines.length > 0 ? 1 : 0;
        int cut = 0; // bytes of the first line, up to the first encoded line separator
        while (first == 1 && cut < chunk.length
            && !Arrays.equals(chunk, cut, Math.min(cut + separator.length, chunk.length), separator, 0, separator.length)) {
          cut += separator.length;
        }
        leftover = Arrays.copyOf(chunk, Math.min(cut, chunk.length));

        // Ищем строку с подстрокой в текущем куске
        for (int i = chunkLines.length - 1; i >= first; i--) {
          if (++lineCount > searchInLastNLines) {
            break;
          }
          String line = chunkLines[i];
          if (line.contains(substring)) {
            foundLine = line;
            break;
          }
        }

        if (foundLine != null) {
          break;
        }
      }

      log.trace("searchInFile='{}', result={}, lineCount={}, time={}", filePath, foundLine, lineCount, System.currentTimeMillis() - startTime);
      int lc = lineCount;
      // Copies into an effectively final local so the lambda can capture it.
      return Optional.ofNullable(foundLine).map(line -> new FoundLine(lc, substring, line)).or(Optional::empty);
    }
  }

  /**
   * lineNumber is the count from the end of the file at which the match stopped.
   */
  public record FoundLine(int lineNumber, String pattern, String line) {
    @Override
    public String toString() {
      return "FoundLine{" +
          "lineNumber=" + lineNumber +
          ", pattern='" + pattern + '\'' +
          ", line='" + line + '\'' +
          '}';
    }
  }
}
