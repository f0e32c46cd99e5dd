package layout;

public class AdLayoutParams {
}
