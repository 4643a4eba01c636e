/*
 * Collects, from every source directory, the files selected by the include and exclude patterns
 * inherited from MatchingTask, and stores them as the task's file list. It then hands the whole
 * task to a new CppCompilerAdapter and turns a false result into a build failure. The setters must
 * run before execute, and the file list exists only after execute has gathered it.
 */
package org.torbedex.ant.taskdefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.Path;
import org.torbedex.ant.taskdefs.compilers.CppCompilerAdapter;

/**
 * Task that runs each file under its source directories through the C/C++
 * preprocessor and writes the result to the same relative path under the
 * destination directory.
 */
public class Cpp extends MatchingTask {

    /** Source directories */
    private Path src;

    /** Destination directory */
    private File destDir;

    /** Preprocessor executable */
    private String executable = "cpp";

    /** Preprocessor execution arguments */
    private String arguments;

    /** Files to preprocess */
    private File[] fileList;

    /** Sets the source directories. */
    public void setSrcdir(Path srcDir) {
        src = srcDir;
    }

    /** Gets the source directories. */
    public Path getSrcdir() {
        return src;
    }

    /** Sets the destination directory. */
    public void setDestdir(File destDir) {
        this.destDir = destDir;
    }

    /** Gets the destination directory. */
    public File getDestdir() {
        return destDir;
    }

    /** Sets the preprocessor executable; defaults to cpp. */
    public void setExecutable(String executable) {
        this.executable = executable;
    }

    /** Gets the preprocessor executable. */
    public String getExecutable() {
        return executable;
    }

    /** Sets the preprocessor arguments, as one line. */
    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    /** Gets the preprocessor arguments. */
    public String getArguments() {
        return arguments;
    }

    /** Gets the files to preprocess. */
    public File[] getFileList() {
        return fileList;
    }

    /**
     * Executes the task: lists the included files and has the preprocessor
     * adapter run them.
     *
     * @throws BuildException if an attribute is missing or preprocessing fails
     */
    @Override
    public void execute() throws BuildException {
        // Both attributes are checked before any scanning, so a missing one fails with its name in
        // the message and nothing is run.
        if (src == null) {
            throw new BuildException("srcdir attribute must be set!", getLocation());
        }
        if (destDir == null) {
            throw new BuildException("destdir attribute must be set!", getLocation());
        }
        List<File> files = new ArrayList<File>();
        // Each path entry is scanned separately, and the list keeps duplicates, so an entry named
        // twice contributes its files twice.
        for (String name : src.list()) {
            File dir = getProject().resolveFile(name);
            // The scanner returns names relative to dir, such as sub/two.c for a/sub/two.c, so
            // each name is joined back onto dir here.
            for (String file : getDirectoryScanner(dir).getIncludedFiles()) {
                files.add(new File(dir, file));
            }
        }
        // This is the only place fileList is assigned. With no matching files it is an empty array
        // and the adapter still runs.
        fileList = files.toArray(new File[files.size()]);
        log("Preprocessing " + fileList.length + " file(s) to " + destDir);

        CppCompilerAdapter adapter = new CppCompilerAdapter();
        // The adapter is handed this task before execute is called on it, and a false return
        // becomes a BuildException at the task's location.
        adapter.setCpp(this);
        if (!adapter.execute()) {
            throw new BuildException("Preprocessing failed", getLocation());
        }
    }
}
