/*
 * Host stand-in for Android's reading and writing of EXIF through a file descriptor, which fails
 * in Robolectric, the Android host here: on the JVM, closing a stream over a borrowed descriptor
 * closes the descriptor too. It opens the descriptor's file by its path instead, as a device's
 * ExifInterface reaches the same file. robolectric.properties registers it for the tests and the
 * start command.
 */
package host;

import android.media.ExifInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(ExifInterface.class)
public class ShadowExifOverDescriptor
{
    @RealObject
    private ExifInterface realExif;

    @Implementation
    protected void __constructor__(FileDescriptor fileDescriptor) throws IOException
    {
        int number = ReflectionHelpers.getField(fileDescriptor, "fd");
        String path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
        Shadow.invokeConstructor(ExifInterface.class, realExif, ClassParameter.from(String.class, path));
    }
}
