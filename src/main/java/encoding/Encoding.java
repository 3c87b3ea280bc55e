/*
 * Value type wrapping a non-null name: two instances are equal exactly when their names are equal,
 * the hash comes from the name, and toString shows the name in quotes.
 */
package encoding;

import text.StringUtils;

public final class Encoding{
    public final String name;

    public Encoding(String name){
        if (name == null){
            throw (new NullPointerException("name is null"));
        }
        this.name = name;
    }

    @Override
    public final boolean equals(Object other){
        if (this == other){
            return true;
        }
        String thatName;
        if (!(other instanceof Encoding)){
            return false;
        }
        thatName = ((Encoding) other).name;
        return (this.name.equals(thatName));
    }

    @Override
    public final int hashCode(){
        // XOR with 1000003 still maps equal names to equal hashes, so hashCode stays consistent
        // with equals.
        return (this.name.hashCode() ^ 1000003);
    }

    @Override
    public final String toString(){
        StringBuilder sb = new StringBuilder("Encoding{name=\"");
        return StringUtils.appendAndBuild(this.name, "\"}", sb);
    }
}
