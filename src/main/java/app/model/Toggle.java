/*
 * Immutable boolean flag set at construction; the no-argument constructor leaves it false.
 */
package app.model;

public class Toggle {
    private  boolean enabled ;
    public Toggle(boolean enabled){
        this.enabled  = enabled ;
    }
    public boolean isEnabled(){
        return enabled ;
    }
    public Toggle(){
    }
}
