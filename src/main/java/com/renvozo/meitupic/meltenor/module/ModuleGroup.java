/*
 * Groups a set of modules with a config listener and two flags that callers set and read.
 * containsModule tests membership by identity, and allModulesUsable asks each module in order
 * whether it is usable, logging every answer.
 */
package com.renvozo.meitupic.meltenor.module;

import app.callback5.ValueListener;

import com.renvozo.pug.core.PugLog;

public class ModuleGroup {

    private ValueListener config;
    private ModuleEnum[] modules;
    private boolean enabled = false;
    private boolean forced = false;


    public ModuleGroup(ValueListener config, ModuleEnum[] modules){
        this.config =  config;
        this.modules = modules;
    }

    public ValueListener getConfig(){return config;}

    public ModuleEnum[] getModules(){return modules;}

    /**
     * Compares references, which for enum constants matches equality; a null array contains
     * nothing.
     */
    public boolean containsModule(ModuleEnum module){
        if(this.modules == null){
            return false;
        }
        for(int i = 0; i < this.modules.length; i++){
            if(module == this.modules[i]){
                return true;
            }
        }
        return false;
    }

    public boolean isEnabled(){return enabled;}

    // 所有模块都可用时才返回true, 没有模块时返回false
    public boolean allModulesUsable(){
        // Stops at the first unusable module, so later ones are neither checked nor logged. A null
        // array gives false, while an empty non-null array skips the loop and gives true.
        if(this.modules != null){
            for(int i = 0; i < this.modules.length; i++){
                boolean result = this.modules[i].isUsable();
                PugLog.recordLevel1("ModuleCheck", "isUsable : " + this.modules[i].getModulePath() + " " + result);
                if(!result){
                    return false;
                }
            }
        }else{
            return false;
        }
        return true;
    }

    public boolean isForced(){return forced;}

    public void setEnabled(boolean enabled){this.enabled = enabled;}

    public void setForced(boolean forced){this.forced = forced;}
}
