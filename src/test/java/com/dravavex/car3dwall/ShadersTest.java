/*
 * Compiles every shader asset with glslangValidator, which picks the stage from the .vert or .frag
 * extension. The test fails on any error, listing each failing file with the validator's output.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

public class ShadersTest {
    @Test
    public void everyShaderCompiles() throws IOException, InterruptedException {
        List<Path> shaders;
        // Files.list reads only the top level of the assets folder, resolved from the working
        // directory, and the try block closes the directory stream.
        try (Stream<Path> files = Files.list(Paths.get("src/main/assets"))) {
            shaders = files.filter(file -> file.toString().endsWith(".vert")
                    || file.toString().endsWith(".frag")).sorted().collect(Collectors.toList());
        }
        // Without this check a wrong folder would yield no shaders and the test would pass.
        assertFalse("no shaders in src/main/assets", shaders.isEmpty());
        StringBuilder failures = new StringBuilder();
        for (Path shader : shaders) {
            // Merging stderr into stdout and reading all of it before waitFor gives one output to
            // report and keeps the validator from stalling on a full pipe.
            Process validator = new ProcessBuilder("glslangValidator", shader.toString())
                    .redirectErrorStream(true).start();
            String output = new String(validator.getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8);
            // Output containing ERROR fails the file even when the exit status is 0.
            if (validator.waitFor() != 0 || output.contains("ERROR")) {
                failures.append(shader.getFileName()).append(":\n").append(output).append('\n');
            }
        }
        assertTrue(failures.toString(), failures.length() == 0);
    }
}
