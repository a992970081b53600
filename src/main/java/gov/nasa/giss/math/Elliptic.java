package gov.nasa.giss.math;

/**
 * <p>Functions providing elliptic integrals and Jacobi elliptic functions.</p>
 * <p>The elliptic integrals are evaluated through Carlson's symmetric forms
 * <CODE>carlsonRF</CODE> and <CODE>carlsonRD</CODE>.</p>
 */
public final class Elliptic
{
    private Elliptic()
    { //static methods only
    }
    
    
    /** Minimum value allowed in x,y,z for Carlson algorithms*/
    private static final double TINY_VALUE = 1.0e-25;
    
    /** Max number of iterations for elliptic integral solution */
    private static final int MAX_ITER = 50;
    
    /**
     * Computes the Elliptic integral of the first kind.
     * @param phiRad Angle in radians (0.0 to &pi;/2)
     * @param k2 Square of the modulus k<SUP>2 </SUP> (range 0 to 1)
     * @return The Elliptic integral F(&phi;,k)
     */
    public static double ellipticF(final double phiRad, final double k2)
    {
        // F is odd in phi, so the work is done on |phi| and the sign is restored at the end. The
        // check therefore accepts -PI/2 to PI/2, not only 0 to PI/2.
        final double absPhiRad = Math.abs(phiRad);
        if (absPhiRad > 0.5*Math.PI)
            throw new IllegalArgumentException("phiRad must be in range (0,PI/2).");
        if (k2 < 0.0 || k2 > 1.0)
            throw new IllegalArgumentException("modulus k^2 must be in range (0,1).");
        final double sinPhi = Math.sin(absPhiRad),
                sin2Phi = sinPhi*sinPhi;
        // Legendre form F = sin(phi) RF(cos^2 phi, 1 - k^2 sin^2 phi, 1). With phi = PI/2 and k2 =
        // 1, both x and y are 0, so carlsonRF throws instead of returning an infinite value.
        final double x = 1.0 - sin2Phi,
                y = 1.0 - k2*sin2Phi,
                z = 1.0;
        final double ellipF = sinPhi*carlsonRF(x,y,z);
        if (phiRad < 0.0)
            return -ellipF;
        else
            return ellipF;
    }
    
    /**
     * Computes the Elliptic integral of the first kind for &phi;=&pi;/2.
     * This is the complete elliptical integral.
     * @param k2 Square of the k<SUP>2 </SUP> modulus (range 0 to 1)
     * @return Integral of F(&pi;/2,k)
     */
    public static double ellipticK(final double k2)
    {
        if (k2 < 0.0 || k2 > 1.0)
            throw new IllegalArgumentException("modulus k^2 must be in range (0,1).");
        // K(k2) = RF(0, 1 - k2, 1). For k2 = 0 this is RF(0, 1, 1) = PI/2. For k2 = 1 two
        // arguments are zero and carlsonRF throws.
        final double ellipK = carlsonRF(0.0,1.0-k2,1.0);
        return ellipK;
    }
    
    /**
     * Computes the Elliptic integral of the second kind (general).
     * @param phiRad Angle in radians (0.0 to &pi;/2)
     * @param k2 Square of the modulus k<SUP>2 </SUP> (range 0 to 1)
     * @return The Elliptic integral E(&phi;,k)
     */
    public static double ellipticE(final double phiRad, final double k2)
    {
        final double absPhiRad = Math.abs(phiRad);
        if (absPhiRad > 0.5*Math.PI)
            throw new IllegalArgumentException("phiRad must be in range (0,PI/2).");
        if (k2 < 0.0 || k2 > 1.0)
            throw new IllegalArgumentException("modulus k^2 must be in range (0,1).");
        final double sinPhi = Math.sin(absPhiRad),
                sin2Phi = sinPhi*sinPhi,
                k2Sin2Phi = k2*sin2Phi;
        final double x = 1.0 - sin2Phi,
                y = 1.0 - k2Sin2Phi,
                z = 1.0;
        // E = sin(phi) RF - (k^2 sin^3 phi / 3) RD, with the same x, y, z as F. Keeping z = 1
        // satisfies carlsonRD's rule that z be positive.
        final double ellipE = sinPhi*(carlsonRF(x,y,z)
                -k2Sin2Phi*carlsonRD(x,y,z)/3.0);
        if (phiRad < 0.0)
            return -ellipE;
        else
            return ellipE;
    }
    
    
 
    
    
    /**
     * Carlson's Elliptic Integral of the first kind,
     * Use only if <I>arguments x, y, and z are non-negative</I>
     * @param x First argument
     * @param y Second argument
     * @param z Third argument
     * @return Integral RF(x,y,z)
     * @throws IllegalArgumentException If any argument is negative, if
     * {@code x, y} or {@code x, z} or {@code y, z} are both (nearly) zero,
     * or if any argument is too large.
     */
    private static double carlsonRF(final double x,
            final double y,
            final double z) throws IllegalArgumentException
    {
        final double UPLIM = 3.0e37;
        if (MathUtils.min(x,y,z) < 0.0)
            throw new IllegalArgumentException("Negative parameters are not accepted");
        // Two (nearly) zero arguments are rejected because RF diverges there. A single zero
        // argument is allowed, and ellipticK relies on that.
        if (MathUtils.min(x+y,x+z,y+z) < TINY_VALUE)
            throw new IllegalArgumentException("At least two parameters must be non-zero");
        if (MathUtils.max(x,y,z) > UPLIM)
            throw new IllegalArgumentException("One or more parameters too big");
        final double MAX_ERROR_TOLERANCE = 0.003;
        double xn = x,
                yn = y,
                zn = z,
                xndev, yndev, zndev,
                epsilon,
                lamda,
                mu,
                xnroot, ynroot, znroot;
        int iter = 0;
        while (true)
        {
            // Duplication step: replacing each argument by (arg + lamda)/4 leaves RF unchanged and
            // pulls all three toward their mean mu. The loop ends once every relative deviation
            // from mu is below 0.003, or after MAX_ITER + 1 steps.
            mu = (xn+yn+zn)/3.0;
            xndev = (mu - xn)/mu;
            yndev = (mu - yn)/mu;
            zndev = (mu - zn)/mu;
            epsilon = MathUtils.max(Math.abs(xndev),
                    Math.abs(yndev),
                    Math.abs(zndev));
            if (epsilon < MAX_ERROR_TOLERANCE)
                break;
            xnroot = Math.sqrt(xn);
            ynroot = Math.sqrt(yn);
            znroot = Math.sqrt(zn);
            lamda = xnroot*(ynroot+znroot)+ynroot*znroot;
            xn = 0.25*(xn+lamda);
            yn = 0.25*(yn+lamda);
            zn = 0.25*(zn+lamda);
            if (++iter > MAX_ITER)
                break;
        }
        // The deviations sum to zero because mu is their mean. Under that sum, xy - z^2 equals xy
        // + yz + zx, so e2 and e3 are the only symmetric terms needed.
        final double
                e2 = xndev*yndev-zndev*zndev,
                e3 = xndev*yndev*zndev;
        final double
                C1 = 1.0/24.0,
                C2 = 3.0/44.0,
                C3 = 1.0/14.0;
        // Series 1 - e2/10 + e3/14 + e2^2/24 - 3 e2 e3/44, scaled by mu^(-1/2).
        final double ss = 1.0+(C1*e2-0.1-C2*e3)*e2+C3*e3;
        final double rf = ss/Math.sqrt(mu);
        return rf;
    }
    
    
    /**
     * Carlson's degenerate elliptic integral RD(x,y,z).
     * @param x must be non-negative
     * @param y must be non-negative
     * @param z strictly positive
     * @return Integral RD(x,y,z)
     * @throws java.lang.IllegalArgumentException One of the arguments is
     * invalid: all must be non-negative, z must be positive, x and y may be
     * zero but not simultaneously, and no argument may be too large.
     */
    private static double carlsonRD(final double x,
            final double y,
            final double z) throws IllegalArgumentException
    {
        final double UPLIM = 4.5e21;
        if (MathUtils.min(x,y,z) < 0.0)
            throw new IllegalArgumentException("Negative parameters are not accepted");
        // z = 0 would make znroot 0 and divide by zero in the sigma update.
        if (z == 0.0)
            throw new IllegalArgumentException("Z parameter must be positive");
        if (MathUtils.min(x+y,x+z,y+z) < TINY_VALUE)
            throw new IllegalArgumentException("At least two parameters must be non-zero");
        if (MathUtils.max(x,y,z) > UPLIM)
            throw new IllegalArgumentException("One or more parameters too big");
        
        final double MAX_ERROR_TOLERANCE = 0.003;
        double xn = x,
                yn = y,
                zn = z,
                xndev, yndev, zndev,
                epsilon,
                lamda,
                mu,
                sigma = 0.0,
                pow4 = 1.0,
                xnroot, ynroot, znroot;
        int iter = 0;
        while (true)
        {
            // RD is not symmetric in z, so the mean weights z three times: (x + y + 3z)/5. The
            // weighted deviations again sum to zero.
            mu = 0.2*(xn + yn + 3.0*zn);
            xndev = (mu - xn)/mu;
            yndev = (mu - yn)/mu;
            zndev = (mu - zn)/mu;
            epsilon = MathUtils.max(Math.abs(xndev),
                    Math.abs(yndev),
                    Math.abs(zndev));
            if (epsilon < MAX_ERROR_TOLERANCE)
                break;
            xnroot = Math.sqrt(xn);
            ynroot = Math.sqrt(yn);
            znroot = Math.sqrt(zn);
            lamda = xnroot*(ynroot + znroot) + ynroot*znroot;
            // Each step adds 4^-n / (sqrt(zn)(zn + lamda)) to sigma. pow4 holds 4^-n and also
            // scales the final series term.
            sigma += pow4/(znroot*(zn + lamda));
            pow4 = 0.25*pow4;
            xn = 0.25*(xn + lamda);
            yn = 0.25*(yn + lamda);
            zn = 0.25*(zn + lamda);
            if (++iter > MAX_ITER)
                break;
        }
        final double ea = xndev*yndev;
        final double eb = zndev*zndev;
        final double ec = ea-eb;
        final double ed = ea-6.0*eb;
        final double ef = ed + ec + ec;
        final double
                C1 = 3.0/14.0,
                C2 = 1.0/6.0,
                C3 = 9.0/22.0,
                C4 = 3.0/26.0,
                C5 = 9.0/88.0,
                C6 = 9.0/52.0;
        final double s1 = ed*(-C1 + C5*ed - C6*zndev*ef);
        final double s2 = zndev*(C2*ef + zndev*(-C3*ec + zndev*C4*ea));
        final double rd = 3.0*sigma + pow4*(1.0+s1+s2)/(mu*Math.sqrt(mu));
        return rd;
    }

    /**
     * Compute Jacobi elliptic functions sn(u,k<SUP>2</SUP>), cn(u,k<SUP>2</SUP>), and dn(u,k<SUP>2</SUP>).
     * @param u  Quantity ("horizontal axis" argument)
     * @param k2 The Jacobi parameter identified as the <I>square modulus</I>
     * @return A double array containing the three values of sn, cn, dn,
     * in that order.
     */    
    public static double[] jacobiSnCnDn(final double u, double k2)
    {
        if (k2 < 0.0 || k2 > 1.0)
            throw new IllegalArgumentException("k^2 must be in range [0,1]");
        double kca,uu,b;
        double kc2 = 1.0-k2;
        // At k2 = 1 the functions take closed forms: sn = tanh u and cn = dn = sech u.
        if (kc2 == 0.0)
        {
            final double cn = 1.0/Math.cosh(u);
            final double dn = cn;
            final double sn = Math.tanh(u);
            return new double[]{sn,cn,dn};
        }
        boolean bo = (kc2 < 0.0);
        double
                a,
                c,
                kcc,
                cn, dn, sn,
                d = 1.0;
        // Relative tolerance of the arithmetic-geometric mean: the descent stops when |a - b| <=
        // 0.0003 a.
        kca = 0.0003;
        a = 1.0;
        kcc = kc2;
        uu = u;
        
        if (bo)
        {
            d = 1.0 - kcc;
            kcc /= -1.0/d;
            uu *= (d = Math.sqrt(d));
        }
        
        dn = 1;
        final double
                em[] = new double[14],
                en[] = new double[14];
        int i,ii,j=1;
        // Descending AGM steps, at most 13. em[i] keeps a_i and en[i] keeps b_i, with index 0
        // unused. j records the last filled index for the backward pass, and c ends as the common
        // mean.
        for (i = 1,c=1; i <= 13; ++i)
        {
            j = i;
            em[i] = a;
            en[i] = kcc = Math.sqrt(kcc);
            c = 0.5*(a + kcc);
            if (Math.abs(a - kcc) <= kca*a)
                break;
            kcc *= a;
            a = c;
        }
        // For k2 = 0 the descent stops at once with c = 1. The result is then sn = sin u and cn =
        // cos u, and the backward pass leaves dn = 1.
        uu *= c;
        sn = Math.sin(uu);
        cn = Math.cos(uu);
        // When sin(uu) is 0, for instance at u = 0, the backward pass is skipped and the result is
        // sn = 0, cn = cos(uu), dn = 1.
        if (sn != 0.0)
        {
            a = cn/sn;
            c *= a;
            for (ii = j; ii >= 1; --ii)
            {
                b = em[ii];
                a *= c;
                c *= dn;
                dn = (en[ii] + a)/(b + a);
                a = c/b;
            }
            // The backward pass leaves c equal to cn/sn, so |sn| = 1/sqrt(c^2 + 1). Its sign
            // follows sin(uu).
            a = 1.0/Math.sqrt(c*c+1.0);
            sn = (sn >= 0.0) ? a:-a;
            cn = c*sn;
        }
        if (bo)
        {
            a = dn;
            dn = cn;
            cn = a;
            sn /= d;
        }        
        return new double[]{sn,cn,dn};
    }    
}
