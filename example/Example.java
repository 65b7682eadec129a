import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import se.kth.iss.ug2.UgClientWrapper;
import se.kth.iss.ug2.UgObject;

/**
 * Reads every user with a few attributes and their group names through UgClientWrapper, which
 * finds ugclient3.properties on the classpath, and prints them.
 */
public class Example {

    /**
     * One getData call reads every user at once; the group names come back through
     * USERGROUPPSEUDOATTRIBUTE, which is asked for like an ordinary attribute.
     */
    public static void main(String[] args) throws Exception {
        UgClientWrapper wrapper = new UgClientWrapper(true, "example");
        List<String> kthids = wrapper.getAllUsers();
        for (UgObject user : wrapper.getData("user", "kthid", kthids,
                new HashSet<>(Arrays.asList("username", "given_name", "family_name", UgObject.USERGROUPPSEUDOATTRIBUTE)))) {
            System.out.println(user.getKthid() + " " + user.getUgAttribute("username").getValues()
                    + " " + user.getUgAttribute("given_name").getValues() + " " + user.getUgAttribute("family_name").getValues()
                    + " groups " + user.getUgAttribute(UgObject.USERGROUPPSEUDOATTRIBUTE).getValues());
        }
        wrapper.close();
    }
}
