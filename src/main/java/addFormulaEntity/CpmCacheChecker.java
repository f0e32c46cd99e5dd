package addFormulaEntity;

public class CpmCacheChecker {
}
