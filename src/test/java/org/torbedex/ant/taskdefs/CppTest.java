/*
 * Runs the task end to end with the preprocessor found on the system, in a fresh temporary folder
 * per test that serves as both project base and workspace. Helpers write and read files relative
 * to that folder, and task builds a Cpp in a project based there with TWO defined through the
 * arguments. Together the tests cover output layout, missing attributes and preprocessor failures.
 */
package org.torbedex.ant.taskdefs;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tests of the cpp task as Ant runs it, with the real preprocessor. */
public class CppTest {

    /** Folder of each test's sources and output */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a file under the temporary folder, making its folders. */
    private void write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Creates the parent folders so that nested names like a/sub/two.c can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    /** Reads a file under the temporary folder. */
    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    }

    /** Makes a task in a project based at the temporary folder; null leaves an attribute unset. */
    private Cpp task(String srcdir, String destdir) {
        Project project = new Project();
        project.init();
        // Relative srcdir and destdir values resolve against this base, which keeps every file
        // inside the temporary folder.
        project.setBaseDir(tmp.getRoot());
        Cpp cpp = new Cpp();
        cpp.setProject(project);
        if (srcdir != null) {
            // The Path constructor splits a list such as a:a2 into separate entries.
            cpp.setSrcdir(new Path(project, srcdir));
        }
        if (destdir != null) {
            cpp.setDestdir(project.resolveFile(destdir));
        }
        // -P drops line markers so outputs hold plain source lines, and -DTWO=2 is what turns TWO
        // into 2 in the inputs.
        cpp.setArguments("-P -DTWO=2");
        return cpp;
    }

    /** Each input comes out preprocessed at its relative path under destdir, from either srcdir. */
    @Test
    public void preprocessesTree() throws IOException {
        write("a/one.c", "#define ONE 1\nint x = ONE;\n");
        write("a/sub/two.c", "#ifdef TWO\nint y = TWO;\n#endif\n");
        write("a2/deep/x.c", "int z = TWO;\n");
        task("a:a2", "out").execute();
        assertTrue(read("out/one.c").contains("int x = 1;"));
        assertTrue(read("out/sub/two.c").contains("int y = 2;"));
        // a2/deep/x.c comes out at out/deep/x.c, at its name relative to its own source directory.
        assertTrue(read("out/deep/x.c").contains("int z = 2;"));
    }

    /** A missing srcdir or destdir fails the build, naming the attribute. */
    @Test
    public void missingAttributesFail() {
        assertTrue(assertThrows(BuildException.class, () -> task(null, "out").execute())
                .getMessage().contains("srcdir"));
        assertTrue(assertThrows(BuildException.class, () -> task("a", null).execute())
                .getMessage().contains("destdir"));
    }

    /** A file that fails before a good one, or a preprocessor that can't start, fails the build. */
    @Test
    public void preprocessorFailuresFail() throws IOException {
        write("a/bad.c", "#error broken\n");
        write("a2/good.c", "int ok;\n");
        // bad.c stops the preprocessor with #error, so the build fails even though a2 also holds a
        // valid file.
        assertThrows(BuildException.class, () -> task("a:a2", "out").execute());
        Cpp cpp = task("a2", "out");
        // A nonexistent executable cannot be started, and that must also surface as a
        // BuildException.
        cpp.setExecutable("no-such-cpp");
        assertThrows(BuildException.class, cpp::execute);
    }
}
