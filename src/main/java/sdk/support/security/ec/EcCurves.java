/*
 * Holds ready-made domain parameters for the NIST prime curves as public ECParameterSpec
 * constants. Each constant is built once at class load by the private curve helper, from hex
 * strings for the field prime, coefficient b, base point coordinates and group order. The helper
 * derives coefficient a from the prime, so only b is stored per curve, and it fixes the cofactor.
 * The specs can go to any JCA API that takes an ECParameterSpec.
 */
package sdk.support.security.ec;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * The NIST prime curves P-192 to P-521 (FIPS 186-4, D.1.2), given explicitly so that no provider
 * needs to know them by name. Each has a = p - 3 and cofactor 1.
 */
public class EcCurves {

    /**
     * Arguments are in the order curve takes them (p, b, gx, gy, n), all hex digits without a
     * prefix or sign.
     */
    public static final ECParameterSpec P192 = curve(
            "fffffffffffffffffffffffffffffffeffffffffffffffff",
            "64210519e59c80e70fa7e9ab72243049feb8deecc146b9b1",
            "188da80eb03090f67cbf20eb43a18800f4ff0afd82ff1012",
            "07192b95ffc8da78631011ed6b24cdd573f977a11e794811",
            "ffffffffffffffffffffffff99def836146bc9b1b4d22831");

    public static final ECParameterSpec P224 = curve(
            "ffffffffffffffffffffffffffffffff000000000000000000000001",
            "b4050a850c04b3abf54132565044b0b7d7bfd8ba270b39432355ffb4",
            "b70e0cbd6bb4bf7f321390b94a03c1d356c21122343280d6115c1d21",
            "bd376388b5f723fb4c22dfe6cd4375a05a07476444d5819985007e34",
            "ffffffffffffffffffffffffffff16a2e0b8f03e13dd29455c5c2a3d");

    public static final ECParameterSpec P256 = curve(
            "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff",
            "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b",
            "6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296",
            "4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5",
            "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551");

    public static final ECParameterSpec P384 = curve(
            "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000ffffffff",
            "b3312fa7e23ee7e4988e056be3f82d19181d9c6efe8141120314088f5013875ac656398d8a2ed19d2a85c8edd3ec2aef",
            "aa87ca22be8b05378eb1c71ef320ad746e1d3b628ba79b9859f741e082542a385502f25dbf55296c3a545e3872760ab7",
            "3617de4a96262c6f5d9e98bf9292dc29f8f41dbd289a147ce9da3113b5f0b8c00a60b1ce1d7e819d7a431d7c90ea0e5f",
            "ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf581a0db248b0a77aecec196accc52973");

    /**
     * Each 521-bit value is written as two concatenated halves purely to keep the lines short; its
     * leading 00 or 01 digits do not change the number BigInteger parses.
     */
    public static final ECParameterSpec P521 = curve(
            "01ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
                    + "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff",
            "0051953eb9618e1c9a1f929a21a0b68540eea2da725b99b315f3b8b489918ef109"
                    + "e156193951ec7e937b1652c0bd3bb1bf073573df883d2c34f1ef451fd46b503f00",
            "00c6858e06b70404e9cd9e3ecb662395b4429c648139053fb521f828af606b4d3d"
                    + "baa14b5e77efe75928fe1dc127a2ffa8de3348b3c1856a429bf97e7e31c2e5bd66",
            "011839296a789a3bc0045c8a5fb42c7d1bd998f54449579b446817afbd17273e66"
                    + "2c97ee72995ef42640c550b9013fad0761353c7086a272c24088be94769fd16650",
            "01ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
                    + "fa51868783bf2f966b7fcc0148f709a5d03bb5c9b8899c47aebb6fb71e91386409");

    /**
     * Builds a curve y^2 = x^3 - 3x + b over the prime field p with base point (gx, gy) of order n.
     */
    private static ECParameterSpec curve(String p, String b, String gx, String gy, String n) {
        // Radix 16 with no sign character, so every value parses as non-negative even when its
        // first hex digit is f.
        BigInteger prime = new BigInteger(p, 16);
        // a is stored as p - 3, the field element equal to -3; EllipticCurve rejects a coefficient
        // outside [0, p), so a literal -3 would throw.
        EllipticCurve curve = new EllipticCurve(new ECFieldFp(prime),
                prime.subtract(BigInteger.valueOf(3)), new BigInteger(b, 16));
        ECPoint generator = new ECPoint(new BigInteger(gx, 16), new BigInteger(gy, 16));
        // The final 1 is the cofactor h; ECParameterSpec throws IllegalArgumentException if the
        // order or cofactor is not positive.
        return new ECParameterSpec(curve, generator, new BigInteger(n, 16), 1);
    }
}
