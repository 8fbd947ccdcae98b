import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/**
 * What Android Gradle's android.enableJetifier=true does: rewrites AARs built against the old
 * Support Library (android.support.*) to AndroidX (classes, res XML, manifest), in place, with
 * Jetifier's own default mapping. An AAR with no Support Library references is left untouched.
 * Jetifier has no command line in the registry, so this runs as a single-file program (Java 11+):
 *   java -cp <jetifier-processor and its dependencies> Jetify.java a.aar b.aar ...
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor4(
                ConfigParser.INSTANCE.loadDefaultConfig(),
                false,  // reversedMode
                false,  // rewritingSupportLib
                true,   // useFallbackIfTypeIsMissing
                false,  // allowAmbiguousPackages
                false,  // stripSignatures
                null,   // dataBindingVersion
                TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        for (String arg : args) {
            File in = new File(arg);
            File out = new File(in.getParentFile(), "jetified-" + in.getName());
            // copyUnmodifiedLibsAlso=false: no output file when nothing had to change
            processor.transform2(Collections.singleton(new FileMapping(in, out)), false, true);
            if (out.isFile()) {
                Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("jetified " + in.getName());
            }
        }
    }
}
