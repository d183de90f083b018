package wtg.common;

/**
 * Mutable holder for two values. NetworkingNative uses it to return an address together with a
 * time.
 */
public class Pair<A, B>
{
    /**
     * The fields are public and mutable. Changing one after the pair is placed in a hash-based
     * collection changes its hash code.
     */
    public A first;
    public B second;

    public Pair(A first, B second) {
        super();
        this.first  = first;
        this.second = second;
    }

    @Override
    public int hashCode() {
        int hashFirst  = this.first  != null ? this.first .hashCode() : 0;
        int hashSecond = this.second != null ? this.second.hashCode() : 0;
        // XOR makes swapped pairs such as (a,b) and (b,a) hash alike. Two equal halves hash to 0.
        return hashFirst ^ hashSecond;
    }

    @Override
    public boolean equals(Object other) {
        // Each half matches by identity or equals, and null matches only null. Type arguments are
        // not compared.
        return other instanceof Pair &&
                ((this.first  ==  ((Pair) other).first  || (  this.first  != null && ((Pair) other).first  != null && this.first.equals( ((Pair) other).first  ) ))) &&
                ((this.second == ((Pair) other).second  || ( this.second  != null && ((Pair) other).second != null && this.second.equals(((Pair) other).second) )));
    }

    @Override
    public String toString() {
        return "Pair(" + first + "," + second + ")";
    }
}
