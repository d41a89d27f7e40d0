// Build helper run by prepare.sh: rewrites AARs built on com.android.support to androidx.
// Usage: java -cp <jetifier classpath> build/Jetify.java OUT_DIR AAR...
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        Set<FileMapping> files = new HashSet<>();
        // args[0] is the output directory; every later argument is an input AAR, written there
        // under its own file name.
        for (int i = 1; i < args.length; i++) {
            File in = new File(args[i]);
            files.add(new FileMapping(in, new File(args[0], in.getName())));
        }
        // Uses the default jetifier configuration bundled with the library.
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
                .transform2(files, true, true);
    }
}
