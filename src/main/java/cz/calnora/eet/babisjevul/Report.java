package cz.calnora.eet.babisjevul;

/**
 * One overview of the reports list: its name in the list, the title printed on it, the period
 * from startTime (included) to endTime (excluded) and the turnover of that period.
 */
public class Report {
    public String name;
    public String title;
    public long startTime;
    public long endTime;
    public double sum;

    public Report(String name, String title, long startTime, long endTime, double sum) {
        this.name = name;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sum = sum;
    }
}
