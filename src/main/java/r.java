/**
 * Prints five random doubles, each in the range 0 up to but not including 33.
 */
public class r {
    public static void main (String args[])
    {
        System.out.println (Math.random()*33);
        System.out.println (Math.random()*33);
        System.out.println (Math.random()*33);
        System.out.println (Math.random()*33);
        System.out.println (Math.random()*33);
    }
}
