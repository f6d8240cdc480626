import java.nio.file.Path;
import java.util.List;

import org.daltalia.plugins.core.ui.script.JavaSource2ClassesInfo;
import org.daltalia.plugins.core.ui.script.JavaSource2ClassesInfo.ClassesInfo;
import org.daltalia.plugins.core.ui.script.JavaSource2ClassesInfo.ErrorMsg;

/**
 * Example: prints the TypeScript declarations of the Java sources of a folder, then the definitions
 * they need and nothing declares, then the errors.
 */
public class GenerateDeclarations
{
    public static void main(String[] args)
    {
        ClassesInfo classesInfo = new ClassesInfo();
        // args[0] is the folder of Java sources; running without an argument throws
        // ArrayIndexOutOfBoundsException before anything is printed.
        List<ErrorMsg> errors = JavaSource2ClassesInfo.processJavaSourceDirectory(classesInfo, Path.of(args[0]), GenerateDeclarations.class.getClassLoader());

        System.out.println(classesInfo.getDTS());
        System.out.println("// Missing definitions");
        System.out.println(JavaSource2ClassesInfo.generateMissingDefinitions(classesInfo));
        for (ErrorMsg error : errors)
        {
            // An error may have no exception, so the suffix in parentheses is added only when
            // there is one.
            System.err.println(error.message() + (error.exception() != null ? " (" + error.exception() + ")" : ""));
        }
    }
}
