package scheme;

public class DetailLayoutListener {
}
