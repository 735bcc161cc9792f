package game;

public final class RankEntry {
    public String name;
    public String detail;
    public int rank;
    public int points;

    public RankEntry(String name, String detail, int rank, int points) {
        this.name = name;
        this.detail = detail;
        this.rank = rank;
        this.points = points;
    }
}
