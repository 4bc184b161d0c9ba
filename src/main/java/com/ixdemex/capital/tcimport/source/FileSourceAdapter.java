/*
 * Reads an import bundle from a local JSON file with Jackson and turns each read or parse failure
 * into a SourceException whose message names the file.
 */
package com.ixdemex.capital.tcimport.source;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixdemex.capital.tcimport.model.ImportBundle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/** Reads a bundle JSON file. */
public class FileSourceAdapter implements SourceAdapter {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path file;

    public FileSourceAdapter(Path file) {
        this.file = file;
    }

    @Override
    public String describe() {
        return "file " + file;
    }

    @Override
    public ImportBundle fetchBundle() throws SourceException {
        try (InputStream in = Files.newInputStream(file)) {
            return JSON.readValue(in, ImportBundle.class);
        } catch (JsonProcessingException e) {
            throw new SourceException("Malformed bundle file " + file + ": " + e.getOriginalMessage(), e);
        } catch (NoSuchFileException e) {
            throw new SourceException("Bundle file not found: " + file, e);
        } catch (IOException e) {
            throw new SourceException("Cannot read bundle file " + file + ": " + e, e);
        }
    }
}
