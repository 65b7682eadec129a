/*
 * Mutable bean naming an access type and recording, for each of class, attribute and kthid,
 * whether one may be given and whether one must be given. Every flag starts false and the name
 * starts null until set. Each setter stores its flag on its own, so nothing here makes a must flag
 * imply its can flag.
 */
package se.kth.iss.ug2;

public class Ug2AccessType {

    private String name;
    private boolean canHaveClass;
    /**
     * Independent of canHaveClass; the class never checks the two against each other.
     */
    private boolean mustHaveClass;
    private boolean canHaveAttribute;
    private boolean mustHaveAttribute;
    private boolean canHaveKthid;
    private boolean mustHaveKthid;
    
    public boolean getCanHaveAttribute() { return canHaveAttribute; }
    public void setCanHaveAttribute(boolean canHaveAttribute) { this.canHaveAttribute = canHaveAttribute; }

    public boolean getCanHaveClass() { return canHaveClass; }
    public void setCanHaveClass(boolean canHaveClass) { this.canHaveClass = canHaveClass; }

    public boolean getCanHaveKthid() { return canHaveKthid; }
    public void setCanHaveKthid(boolean canHaveKthid) { this.canHaveKthid = canHaveKthid; }

    public boolean getMustHaveAttribute() { return mustHaveAttribute; }
    public void setMustHaveAttribute(boolean mustHaveAttribute) { this.mustHaveAttribute = mustHaveAttribute; }

    public boolean getMustHaveClass() { return mustHaveClass; }
    public void setMustHaveClass(boolean mustHaveClass) { this.mustHaveClass = mustHaveClass; }
    
    public boolean getMustHaveKthid() { return mustHaveKthid; }
    public void setMustHaveKthid(boolean mustHaveKthid) { this.mustHaveKthid = mustHaveKthid; }
    
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

}
