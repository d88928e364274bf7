// Stand-in for the billing library's purchase details (no billing service is reached here).
package com.b.a.a.a;

public class h {
}
