package unnamed;

import javax.microedition.lcdui.Graphics;

public class LineRenderer {
    private LineRenderer() {
    }

    /**
     * Zeichnet eine Linie ohne Anschluss an eine vorherige Linie und ohne Markierungen
     * 
     * @param g der Graphikkontext
     * @param proj die Projektion
     * @param prevX x-Koordinate des ersten Linienendpunktes
     * @param prevY y-Koordinate des ersten Linienendpunktes
     * @param x x-Koordinate des zweiten Linienendpunktes
     * @param y y-Koordinate des zweiten Linienendpunktes
     * @param strokeWidth Linienstärke
     * @param color Farbe der Linie (RGB)
     * @param color2 Randfarbe (RGB) bei Linienstärke größer als 1, negativ für keinen Rand
     * @param createArrow wird an rekursive Aufrufe weitergereicht
     * @param direction wird an rekursive Aufrufe weitergereicht
     * @param depth Rekursionstiefe der Unterteilung
     * @param reverseDirection soll der Anschlusspunkt der erste Endpunkt sein?
     */
    public static final void drawLine(Graphics g, Projection proj, int prevX, int prevY, int x, int y, int strokeWidth, int color, int color2, boolean createArrow, boolean direction, int depth, boolean reverseDirection) {
        int[] last = new int[] {0, 0, 0, 0, 0, 0};
        LineRenderer.drawSegment(g, proj, prevX, prevY, x, y, strokeWidth, color, color2, createArrow, direction, depth, reverseDirection, last, false, false, 0, 0, 0, 0, 0);
    }

    /**
     * Zeichnet eine Linie und speichert ihren Anschlusspunkt im übergebenen Array
     * 
     * @param g der Graphikkontext
     * @param proj die Projektion
     * @param prevX x-Koordinate des ersten Linienendpunktes
     * @param prevY y-Koordinate des ersten Linienendpunktes
     * @param x x-Koordinate des zweiten Linienendpunktes
     * @param y y-Koordinate des zweiten Linienendpunktes
     * @param strokeWidth Linienstärke
     * @param color Farbe der Linie (RGB)
     * @param color2 Randfarbe (RGB) bei Linienstärke größer als 1, negativ für keinen Rand
     * @param createArrow wird an rekursive Aufrufe weitergereicht
     * @param direction wird an rekursive Aufrufe weitergereicht
     * @param depth Rekursionstiefe der Unterteilung
     * @param reverseDirection soll der Anschlusspunkt der erste Endpunkt sein?
     * @param last Zwischenspeicher für den Anschlusspunkt der letzten Linie
     * @param combine soll an die letzte Linie angeschlossen werden?
     * @param drawCircles sollen Markierungen entlang der Linie gezeichnet werden?
     * @param roundCap minimale halbe Linienstärke für die Markierungen
     * @param minRoundCapColorThreshold minimale quadrierte Länge für die Markierungen
     * @param maxPixelForRoundCaps Teiler für die Dichte der Markierungen
     * @param capStrokeColor Farbe der Mittellinie und der Markierungen
     * @param capFillColor Randfarbe der Markierungen
     * @return true, wenn gezeichnet wurde, false bei einer Linie der Länge 0
     */
    public static final boolean drawSegment(Graphics g, Projection proj, int prevX, int prevY, int x, int y, int strokeWidth, int color, int color2, boolean createArrow, boolean direction, int depth, boolean reverseDirection, int[] last, boolean combine, boolean drawCircles, int roundCap, int minRoundCapColorThreshold, int maxPixelForRoundCaps, int capStrokeColor, int capFillColor) {
        int pointdx = proj.projectX(x, y) - proj.projectX(prevX, prevY);
        int pointdy = proj.projectY(x, y) - proj.projectY(prevX, prevY);
        if (pointdx == 0 && pointdy == 0) {
            return false;
        }

        int projectedX, projectedY;

        if (proj.isEnabled()) {
            if (depth <= 5) {
                if (Math.abs(pointdx) + Math.abs(pointdy) > proj.getWidth() / 4) {
                    // lange Segmente werden halbiert und einzeln gezeichnet
                    int midX = (prevX + x) / 2;
                    int midY = (prevY + y) / 2;
                    if (reverseDirection) {
                        return LineRenderer.drawSegment(g, proj, prevX, prevY, midX, midY, strokeWidth, color, color2, createArrow, direction, depth + 1, reverseDirection, last, LineRenderer.drawSegment(g, proj, midX, midY, x, y, strokeWidth, color, color2, createArrow, direction, depth + 1, reverseDirection, last, combine, drawCircles, roundCap, minRoundCapColorThreshold, maxPixelForRoundCaps, capStrokeColor, capFillColor), drawCircles, roundCap, minRoundCapColorThreshold, maxPixelForRoundCaps, capStrokeColor, capFillColor);
                    } else {
                        return LineRenderer.drawSegment(g, proj, midX, midY, x, y, strokeWidth, color, color2, createArrow, direction, depth + 1, reverseDirection, last, LineRenderer.drawSegment(g, proj, prevX, prevY, midX, midY, strokeWidth, color, color2, createArrow, direction, depth + 1, reverseDirection, last, combine, drawCircles, roundCap, minRoundCapColorThreshold, maxPixelForRoundCaps, capStrokeColor, capFillColor), drawCircles, roundCap, minRoundCapColorThreshold, maxPixelForRoundCaps, capStrokeColor, capFillColor);
                    }
                } else {
                    int temp = proj.getFactor() * (Math.abs(pointdx) + Math.abs(pointdy)) / (Math.abs(x - prevX) + Math.abs(y - prevY));
                    if (temp > 1) {
                        roundCap /= temp;
                        maxPixelForRoundCaps = Math.max(1, maxPixelForRoundCaps / temp);
                    }
                }
            }
        }

        g.setColor(color);
        int offsetX = 0;
        int offsetY = 0;

        if (strokeWidth <= 1) {
            proj.drawLine(g, prevX, prevY, x, y);
        } else {
            int dx = x - prevX;
            int dy = y - prevY;
            if (dx == 0 && dy == 0) {
                return false;
            }
            int index = TrigLookup.angleIndex(dx, dy);
            int halfWidth = strokeWidth / 2;
            offsetX = TrigLookup.mulSin(index, halfWidth);
            offsetY = TrigLookup.mulCos(index, halfWidth);
            proj.fillTriangle(g, prevX - offsetX, prevY + offsetY, x - offsetX, y + offsetY, prevX + offsetX, prevY - offsetY);
            proj.fillTriangle(g, prevX + offsetX, prevY - offsetY, x + offsetX, y - offsetY, x - offsetX, y + offsetY);
            projectedX = reverseDirection ? x : prevX;
            projectedY = reverseDirection ? y : prevY;
            int x1 = projectedX - offsetX;
            int y1 = projectedY + offsetY;
            int x2 = projectedX + offsetX;
            int y2 = projectedY - offsetY;

            if (combine) {
                proj.fillTriangle(g, projectedX, projectedY, x1, y1, last[2], last[3]);
                proj.fillTriangle(g, projectedX, projectedY, x2, y2, last[4], last[5]);
                if (projectedX != last[0] || projectedY != last[1]) proj.fillTriangle(g, projectedX, projectedY, last[2], last[3], last[4], last[5]);
            }

            if (color2 >= 0) {
                g.setColor(color2);
                proj.drawLine(g, prevX - offsetX, prevY + offsetY, x - offsetX, y + offsetY);
                proj.drawLine(g, prevX + offsetX, prevY - offsetY, x + offsetX, y - offsetY);
                if (combine) {
                    proj.drawLine(g, x1, y1, last[2], last[3]);
                    proj.drawLine(g, x2, y2, last[4], last[5]);
                }
            }

            if (drawCircles && halfWidth >= roundCap) {
                LineRenderer.drawDots(g, proj, prevX, prevY, x, y, strokeWidth, index, maxPixelForRoundCaps, minRoundCapColorThreshold, capStrokeColor, capFillColor);
            }
        }

        if (reverseDirection) {
            last[0] = prevX;
            last[1] = prevY;
            last[2] = prevX + offsetX;
            last[3] = prevY - offsetY;
            last[4] = prevX - offsetX;
            last[5] = prevY + offsetY;
        } else {
            last[0] = x;
            last[1] = y;
            last[2] = x - offsetX;
            last[3] = y + offsetY;
            last[4] = x + offsetX;
            last[5] = y - offsetY;
        }

        return true;
    }

    /**
     * Zeichnet eine gepunktete Mittellinie und Dreiecksmarkierungen entlang des Segments
     * 
     * @param g der Graphikkontext
     * @param proj die Projektion
     * @param x1 x-Koordinate des ersten Linienendpunktes
     * @param y1 y-Koordinate des ersten Linienendpunktes
     * @param x2 x-Koordinate des zweiten Linienendpunktes
     * @param y2 y-Koordinate des zweiten Linienendpunktes
     * @param strokeWidth Linienstärke
     * @param sinIndex Ausrichtung (Sinus-Index)
     * @param maxPointDensity Teiler für die Dichte der Markierungen
     * @param minLength minimale quadrierte Länge für die Markierungen
     * @param color Farbe der Mittellinie und Füllfarbe der Markierungen (RGB)
     * @param color2 Randfarbe (RGB) der Markierungen
     */
    private static void drawDots(Graphics g, Projection proj, int x1, int y1, int x2, int y2, int strokeWidth, int sinIndex, int maxPointDensity, int minLength, int color, int color2) {
        // draw connector dots
        int dx = x2 - x1;
        int dy = y2 - y1;

        g.setColor(color);
        int strokeStyle = g.getStrokeStyle();
        g.setStrokeStyle(Graphics.DOTTED);
        proj.drawLine(g, x1, y1, x2, y2);
        g.setStrokeStyle(strokeStyle);

        int length = dx * dx + dy * dy;

        if (length <= minLength) return;

        int segLenX = TrigLookup.mulSin(sinIndex, strokeWidth);
        int segLenY = TrigLookup.mulCos(sinIndex, strokeWidth);
        int diffX = -segLenX / 2;
        int diffY = segLenY / 2;

        int segSteps = 0;
        int dxCurr = dx / 2;
        int dyCurr = dy / 2;
        int cx = x1 + dxCurr;
        int cy = y1 + dyCurr;

        drawTriangle(g, proj, color, color2, cx, cy, segLenY, segLenX, diffX, diffY);

        int segPixelCount = length / 4;
        int segPixelPerStep = segPixelCount / maxPointDensity;

        // number of segments = ceil(sqrt(length / 4 / maxPointDensity))
        for (segSteps = 0; segSteps * segSteps < segPixelPerStep; segSteps++) {
        }

        for (int i = 1; i <= segSteps; i++) {
            int segX = (dxCurr * i / segSteps);
            int segY = (dyCurr * i / segSteps);
            drawTriangle(g, proj, color, color2, cx + segX, cy + segY, segLenY, segLenX, diffX, diffY);
            drawTriangle(g, proj, color, color2, cx - segX, cy - segY, segLenY, segLenX, diffX, diffY);
        }
    }

    private static void drawTriangle(Graphics g, Projection proj, int color, int color2, int cx, int cy, int segLenY, int segLenX, int diffX, int diffY) {
        int leftX = (cx + diffX);
        int leftY = (cy + diffY);
        int rightX = (cx + segLenY);
        int rightY = (cy + segLenX);
        int topX = (cx - diffX);
        int topY = (cy - diffY);

        g.setColor(color);
        proj.fillTriangle(g, leftX, leftY, rightX, rightY, topX, topY);

        g.setColor(color2);
        proj.drawLine(g, leftX, leftY, rightX, rightY);
        proj.drawLine(g, rightX, rightY, topX, topY);
        proj.drawLine(g, topX, topY, leftX, leftY);
    }

    /**
     * Prüft, ob der Weg zwischen zwei Punkten sicher außerhalb des Clip-Bereichs liegt
     * @param g Der Graphikkontext, in dem geprüft werden soll
     * @param x0 x-Koordinate des ersten Punktes
     * @param y0 y-Koordinate des ersten Punktes
     * @param x x-Koordinate des zweiten Punktes
     * @param y y-Koordinate des zweiten Punktes
     * @return true, wenn beide Punkte auf derselben Seite außerhalb des aktuellen Clip-Bereichs liegen, sonst false
     */
    static boolean isSegmentClipped(Graphics g, int x0, int y0, int x, int y) {
        int clipMinX = g.getClipX();
        int clipMinY = g.getClipY();
        int clipMaxX = clipMinX + g.getClipWidth();
        int clipMaxY = clipMinY + g.getClipHeight();

        return (x0 < clipMinX && x < clipMinX) || (y0 < clipMinY && y < clipMinY) || (x0 > clipMaxX && x > clipMaxX) || (y0 > clipMaxY && y > clipMaxY);
    }

    /**
     * Prüft, ob ein gegebener Punkt außerhalb des aktuellen Clip-Bereichs liegt
     * 
     * @param g der Graphikkontext in dem geprüft werden soll
     * @param x x-Koordinate des Punktes
     * @param y y-Koordinate des Punktes
     * @return true, wenn der Punkt außerhalb des aktuellen Clip-Bereichs liegt, false wenn nicht
     */
    static boolean isPointClipped(Graphics g, int x, int y) {
        int clipMinX = g.getClipX();
        int clipMinY = g.getClipY();
        int clipMaxX = clipMinX + g.getClipWidth();
        int clipMaxY = clipMinY + g.getClipHeight();

        return (x < clipMinX || clipMaxX < x || y < clipMinY || clipMaxY < y);
    }

    /**
     * Draws a percentage value onto the graphics context
     * 
     * @param g Graphics context to paint on
     * @param x x-coordinate to paint the information at
     * @param y y-coordinate to paint the information at
     * @param speed The value to be printed, in percent
     */
    static void drawPercent(Graphics g, int x, int y, byte speed) {
        String val = new StringBuffer().append(speed).append("%").toString();
        int h = g.getFont().getHeight();
        int w = g.getFont().stringWidth(val);

        g.setColor(0x00ffff00);
        g.fillRect(x + 11, y + 10 - h + 2, w, h);
        g.setColor(0x00000000);
        g.drawString(val, x + 11, y + 10, Graphics.BOTTOM | Graphics.LEFT);
    }

}
