/*
 * Keeps the image in an ImageViewerDialog fitted to the window as it is resized: each real size
 * change rebuilds the label and content panel around a scaled copy of the dialog's image and packs
 * the dialog again.
 */
package com.torlelin.image.report;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class ImageViewerResizeListener extends ComponentAdapter
{
    final ImageViewerDialog viewer;
    /**
     * Set while a pack is pending, so the resize event fired by that pack is skipped instead of
     * scaling again.
     */
    private boolean initialLayout = true;

    ImageViewerResizeListener( ImageViewerDialog v )
    {
        this.viewer = v;
    }

    private void setScaledImage( Image scaledImage )
    {
        ImageIcon scaledImgIcon = new ImageIcon( scaledImage );
        viewer.label = new JLabel( scaledImgIcon );
        viewer.label.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        viewer.label.setPreferredSize( new Dimension( scaledImage.getWidth( null ), scaledImage.getHeight( null ) ) );
        viewer.contentPanel = new JPanel();
        viewer.contentPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        viewer.contentPanel.add( viewer.label );
        viewer.setContentPane( viewer.contentPanel );
        // Flagged before pack so the resize this pack causes is ignored; previousSize then takes
        // the packed size as the new baseline.
        initialLayout = true;
        viewer.pack();
        viewer.previousSize = viewer.getSize();
    }

    public void componentResized( ComponentEvent arg0 )
    {
        if ( initialLayout )
        {
            initialLayout = false;
            return;
        }
        double wDiff = Math.abs( viewer.getSize().width - viewer.previousSize.width );
        double hDiff = Math.abs( viewer.getSize().height - viewer.previousSize.height );
        if ( wDiff == 0 && hDiff == 0 )
        {
            return;
        }
        // Inner sizes exclude the window insets, giving the area left for the image.
        int newHeight = viewer.getSize().height - viewer.getInsets().bottom - viewer.getInsets().top;
        int newWidth = viewer.getSize().width - viewer.getInsets().left - viewer.getInsets().right;
        // Growing past the source size in either direction shows the image at its original size
        // instead of enlarging it.
        if ( newHeight > viewer.originalImgSize.height || newWidth > viewer.originalImgSize.width )
        {
            setScaledImage( viewer.img );
        }
        else if ( hDiff == 0 || wDiff / hDiff > viewer.imageRatio )
        {
            // Width drives the scale when the height did not change or the width changed by more
            // than ratio times the height change; from 800 by 600 to 700 by 580 with ratio 1.33,
            // 100 / 20 = 5 picks width, and -1 keeps the aspect ratio.
            Image dstImg = viewer.img.getScaledInstance( newWidth, -1, Image.SCALE_SMOOTH );
            setScaledImage( dstImg );
        }
        else
        {
            // Otherwise the height change dominates, and the width follows from the aspect ratio.
            Image dstImg = viewer.img.getScaledInstance( -1, newHeight, Image.SCALE_SMOOTH );
            setScaledImage( dstImg );
        }
    }
}
