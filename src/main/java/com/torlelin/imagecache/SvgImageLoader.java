/*
 * Renders SVG text into an ARGB BufferedImage. A file is read with the default charset and loaded
 * under its file name. A string is loaded into the shared SVGCache universe under the given name,
 * or under a name built from the current time in milliseconds. The returned document URI is then
 * painted by an SVGIcon at its own reported size.
 */
package com.torlelin.imagecache;

import com.torlelin.imagestudio.model.FileUtils;
import com.kitfox.svg.SVGCache;
import com.kitfox.svg.SVGUniverse;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public class SvgImageLoader {


    public static BufferedImage loadSvgFile(File svgFile) throws IOException {
        return loadSvgString(FileUtils.readFileText(svgFile, Charset.defaultCharset()), svgFile.getName());
    }


    public static BufferedImage loadSvgString(String svgData, @Nullable String optPublicName) {
        StringReader reader = new StringReader(svgData);

        SVGUniverse universe = SVGCache.getSVGUniverse();
        URI docBase = universe.loadSVG(reader, optPublicName != null ? optPublicName : ("svgImage" + System.currentTimeMillis()), true);

        return loadSvgUri(docBase);
    }

    public static BufferedImage loadSvgUri(URI docBase) {

        SVGIcon svg = new SVGIcon();
        svg.setSvgURI(docBase);

        // BufferedImage rejects a zero or negative size, so a document reporting no width or
        // height throws here.
        BufferedImage bi = new BufferedImage(
                svg.getIconWidth(),
                svg.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        svg.paintIcon(null, g, 0, 0);

        return bi;
    }
}
