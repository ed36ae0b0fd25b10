// Stand-in for the middleware host's document conversion server: a metafile ("graphic" filter) becomes a blank PNG of
// the asked size (PixelWidth/PixelHeight, 100 pixels where not given), a binary document becomes an empty OOXML container
// of the filter's type (FilterShortName "docx", "xlsx" or "pptx") that names the converted file.
package com.calralia.host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.calralia.documentconverter.IDocumentConverter;

public class HostDocumentConverter implements IDocumentConverter {

    private static final String[][] CONTAINERS = {
        { "docx", "word/document.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
            "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body><w:p/></w:body></w:document>" },
        { "xlsx", "xl/workbook.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml",
            "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheets/></workbook>" },
        { "pptx", "ppt/presentation.xml", "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml",
            "<p:presentation xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\"/>" } };

    @Override
    public InputStream convert(String filterShortName, HashMap<String, Object> jobProperties, HashMap<String, Object> resultProperties) {
        Object input = jobProperties.get("InputStream");
        try {
            byte[] source = (input instanceof InputStream) ? ((InputStream) input).readAllBytes() : null;
            if (null == source || source.length == 0) {
                return null;
            }
            // Unlike the conversion server, which renders the metafile's content, this writes a
            // fully transparent image of the asked size; the source bytes only have to be present
            // and non-empty.
            if ("graphic".equals(filterShortName)) {
                int width = size(jobProperties.get("PixelWidth"));
                int height = size(jobProperties.get("PixelHeight"));
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", png);
                resultProperties.put("MimeType", "image/png");
                return new ByteArrayInputStream(png.toByteArray());
            }
            // Unlike a real conversion, the container keeps nothing of the source's content: it
            // holds an empty main part of the filter's type and the source's file name only.
            for (String[] container : CONTAINERS) {
                if (container[0].equals(filterShortName)) {
                    resultProperties.put("MimeType", jobProperties.get("MimeType"));
                    return new ByteArrayInputStream(container(container, String.valueOf(jobProperties.get("info_Filename"))));
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static int size(Object pixels) {
        return (pixels instanceof Integer && (Integer) pixels > 0) ? (Integer) pixels : 100;
    }

    private static byte[] container(String[] container, String sourceName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "[Content_Types].xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                + "<Default Extension=\"xml\" ContentType=\"application/xml\"/><Override PartName=\"/" + container[1] + "\" ContentType=\"" + container[2] + "\"/></Types>");
            put(zip, container[1], "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + container[3]);
            put(zip, "docProps/core.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:source>"
                + sourceName.replace("&", "&amp;").replace("<", "&lt;") + "</dc:source></cp:coreProperties>");
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
