/*
 * Turns the "embrace.swazzle" map into a lookup table when constructed. When the Android build
 * runs the transform, it copies every class directory and jar in the project's own scope to its
 * output location. Each .class file is rewritten with ASM on the way; every other file is copied
 * unchanged. Inside a class, only method instructions whose owner and name are listed change, and
 * each becomes an INVOKESTATIC of its hook. Because the transform is not incremental, every run
 * rebuilds its whole output.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Android transform that rewrites the app's classes, turning each call of a method listed in the
 * config store's "embrace.swazzle" map into a static call of its hook.
 */
public class SwazzleTransform extends Transform {

    /* Hooks by "owner.method", each as {hookOwner, hookMethod}. */
    final Map<String, String[]> hooks = new HashMap<>();

    /**
     * @param configStore      Swazzler configuration store.
     * @param androidExtension Android plugin extension the transform is registered on.
     */
    public SwazzleTransform(ConfigStore configStore, BaseExtension androidExtension) throws ConfigStoreException {

        // Throws ConfigStoreException if either key is absent, and the value found must be a map.
        final Map<?, ?> swazzle = (Map<?, ?>) configStore.get("embrace", "swazzle");

        swazzle.forEach((method, hook) -> {
            final String target = String.valueOf(hook);
            // The split is at the last dot, so the owner keeps its slashes and $:
            // "a/b/Hooks.reverse" gives {"a/b/Hooks", "reverse"}. Each hook value therefore needs
            // a dot.
            final int dot = target.lastIndexOf('.');
            this.hooks.put(String.valueOf(method), new String[]{target.substring(0, dot), target.substring(dot + 1)});
        });

    }

    @Override
    public String getName() {
        // The Android plugin builds task and folder names from this value, such as
        // transformClassesWithSwazzleForDebug and transforms/swazzle/debug, which ExampleBuildTest
        // looks for.
        return "swazzle";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return Collections.singleton(QualifiedContent.DefaultContentType.CLASSES);
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        // Only the project's own classes pass through, so library jars are never rewritten.
        return EnumSet.of(QualifiedContent.Scope.PROJECT);
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation) throws IOException {

        final TransformOutputProvider outputProvider = invocation.getOutputProvider();
        // Clears everything written by earlier runs, so a class deleted from the sources leaves no
        // stale output behind.
        outputProvider.deleteAll();

        for (TransformInput input : invocation.getInputs()) {

            for (DirectoryInput directoryInput : input.getDirectoryInputs()) {

                final Path source = directoryInput.getFile().toPath();
                final Path destination = outputProvider.getContentLocation(directoryInput.getName(),
                        directoryInput.getContentTypes(), directoryInput.getScopes(), Format.DIRECTORY).toPath();

                final List<Path> files;
                // The walk is collected inside try-with-resources so its directory handles close.
                // Directories are filtered out here and recreated below as needed.
                try (Stream<Path> walk = Files.walk(source)) {
                    files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
                }
                for (Path file : files) {
                    // Keeps the package layout: source/com/a/B.class lands at
                    // destination/com/a/B.class.
                    final Path output = destination.resolve(source.relativize(file).toString());
                    Files.createDirectories(output.getParent());
                    Files.write(output, rewrite(file.toString(), Files.readAllBytes(file)));
                }

            }

            for (JarInput jarInput : input.getJarInputs()) {

                final File destination = outputProvider.getContentLocation(jarInput.getName(),
                        jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
                // FileOutputStream does not create missing directories, so the parent is made
                // first.
                destination.getParentFile().mkdirs();

                try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jarInput.getFile().toPath()));
                     ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destination))) {
                    for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                        // A new entry carrying only the name lets the zip stream compute size and
                        // CRC for the rewritten bytes, instead of copying the original entry's
                        // values, which no longer match.
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        if (!entry.isDirectory()) {
                            // readAll stops at the end of the current entry, because the zip
                            // stream reports -1 there.
                            out.write(rewrite(entry.getName(), readAll(in)));
                        }
                        out.closeEntry();
                    }
                }

            }

        }

    }

    /* Swazzles a class file, and leaves any other file as it is. */
    byte[] rewrite(String name, byte[] content) {
        // Decided only by the name suffix. A directory file passes its full path here, and a jar
        // entry passes its name.
        return name.endsWith(".class") ? swazzle(content) : content;
    }

    /**
     * @param classFile Class file.
     * @return Class file with each listed call turned into the static call of its hook.
     */
    byte[] swazzle(byte[] classFile) {

        final ClassReader reader = new ClassReader(classFile);
        // With flags 0, ASM recomputes neither maximum sizes nor frames. This holds because the
        // hook call takes the same stack values and leaves the same result as the call it
        // replaces. Passing the reader lets the writer start from the original constant pool.
        final ClassWriter writer = new ClassWriter(reader, 0);

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {

                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
                                                boolean isInterface) {

                        // The key uses the owner's internal name, such as
                        // "java/lang/StringBuilder.reverse". The descriptor is not part of the
                        // key, so every overload of a listed name is redirected.
                        final String[] hook = hooks.get(owner + "." + name);

                        if (hook == null) {
                            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                        } else {
                            /* A call on an instance passes the receiver as the hook's first argument. */
                            final String hookDescriptor = opcode == Opcodes.INVOKESTATIC ?
                                    descriptor : "(L" + owner + ";" + descriptor.substring(1);
                            // For an instance call such as okhttp3/OkHttpClient$Builder.build with
                            // descriptor ()Lokhttp3/OkHttpClient;, the hook gets
                            // (Lokhttp3/OkHttpClient$Builder;)Lokhttp3/OkHttpClient;. A static
                            // call keeps its descriptor. isInterface is false because the hook
                            // owner is called as a class.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, hook[0], hook[1], hookDescriptor, false);
                        }

                    }

                };

            }

        }, 0);

        return writer.toByteArray();

    }

    private static byte[] readAll(InputStream in) throws IOException {

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];

        // Copies up to 8192 bytes per read until the stream reports -1.
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }

        return out.toByteArray();

    }

}
