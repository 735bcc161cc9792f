/*
 * Holds one ranking row: a player name, a date text, a rank and a points count, all public and
 * writable.
 */
package game;

public final class RankEntry {
    public String name;
    public String date;
    public int rank;
    public int points;

    public RankEntry(String name, String date, int rank, int points) {
        this.name = name;
        this.date = date;
        this.rank = rank;
        this.points = points;
    }
}
