/*
 * An immutable start and end pair into the parsed source text.
 */
package com.ai.ipu.sql.mgmt.xml.dto;

/**
 * 片段在文本中的位置 [start, end)
 */
public class Range implements Comparable<Range> {
    private final int start;
    private final int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * 先按 start 排序, 再按 end
     */
    @Override
    public int compareTo(Range o) {
        // Ranges with the same start are ordered by end: [2, 5) comes before [2, 9), and [1, 9)
        // comes before both.
        if (start != o.start) {
            return Integer.compare(start, o.start);
        }
        return Integer.compare(end, o.end);
    }
}
