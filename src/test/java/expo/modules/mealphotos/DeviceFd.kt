package expo.modules.mealphotos

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowOs
import org.robolectric.shadows.ShadowParcelFileDescriptor

// Shadows (robolectric.properties) that give descriptors a device's behaviour where ExifInterface
// saves through one: Os.dup and Os.lseek act on the real descriptor (Robolectric leaves dup out and
// only counts lseek's offsets), and as libcore's streams, one built on a ParcelFileDescriptor's
// descriptor leaves it open when closed: the ParcelFileDescriptor closes it.
private fun field(name: String) = FileDescriptor::class.java.getDeclaredField(name).apply { isAccessible = true }

@Implements(Os::class)
object DeviceOs {
  // A new descriptor on the same file, with its access and offset (from /proc, so Linux only)
  @JvmStatic @Implementation fun dup(fd: FileDescriptor): FileDescriptor = try {
    val n = field("fd").getInt(fd)
    val info = File("/proc/self/fdinfo/$n").readLines().associate { it.substringBefore(':') to it.substringAfter(':').trim() }
    RandomAccessFile("/proc/self/fd/$n", if (info["flags"]!!.toInt(8) and 3 == 0) "r" else "rw").apply { seek(info["pos"]!!.toLong()) }.fd
  } catch (_: IOException) { throw ErrnoException("dup", OsConstants.EBADF) }

  @JvmStatic @Implementation fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long = try {
    val ch = FileInputStream(fd).channel
    ch.position(offset + when (whence) { OsConstants.SEEK_CUR -> ch.position(); OsConstants.SEEK_END -> ch.size(); else -> 0 }).position()
  } catch (_: IOException) { throw ErrnoException("lseek", OsConstants.ESPIPE) }

  // ShadowOs's, which this one replaces
  @JvmStatic @Implementation fun sysconf(name: Int): Long =
    ShadowOs::class.java.getDeclaredMethod("sysconf", Int::class.java).apply { isAccessible = true }(null, name) as Long
}

@Implements(ParcelFileDescriptor::class)
class DevicePfd : ShadowParcelFileDescriptor() {
  @Implementation override fun getFileDescriptor(): FileDescriptor = super.getFileDescriptor().also { field("closed").set(it, true) }

  @Implementation override fun close() {
    runCatching { field("closed").set(super.getFileDescriptor(), false) }
    super.close()
  }
}
