package sk.meldelor.ekasa;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131951831;

        private string() {
        }
    }
}
